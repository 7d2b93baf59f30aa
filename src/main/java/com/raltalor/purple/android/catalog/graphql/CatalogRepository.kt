package com.raltalor.purple.android.catalog.graphql

/**
 * Lets callers name the GraphQL repository by this shorter, general name.
 */
typealias CatalogRepository = GraphQLCatalogRepository
