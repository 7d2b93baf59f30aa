/*
 * Builds every GraphQL document the catalog repository posts, out of shared field selections
 * joined at compile time. Queries that return issues select nodes through the IssueFields
 * fragment, which spreads PreviewFields, so they append both fragment definitions. PREVIEWS
 * appends only PREVIEW, because it spreads nothing else. Paged queries share one node, cursor and
 * total-count selection, and take limit and after variables for cursor paging.
 */
package com.raltalor.purple.android.catalog.graphql

/**
 * The catalog API's queries; the stub server's schema (stubs/server) answers the same names.
 */
internal object CatalogQueries {
    /**
     * Selection for one downloadable file, used for both an entry's contents and its assets.
     */
    private const val SOURCE = "id url size"
    /**
     * Fields that issues and previews share; both fragments embed it, so a field added here is
     * requested for both types.
     */
    private const val ENTRY = "id version name displayName displayDescription locale thumbnailUrl productId sortIndex comingSoon contentLength publicationDate numberOfPages publication { id name } contents { $SOURCE } assets { $SOURCE }"
    private const val PREVIEW = "fragment PreviewFields on Preview { issueId $ENTRY }"
    private const val ISSUE = "fragment IssueFields on Issue { $ENTRY externalId alias paid locked tags categories forceContentPageShareEnabled contentShareIconDisabled properties { name value } preview { ...PreviewFields } }"
    /**
     * One page of issues; GraphQLCatalogRepository.page reads nodes from this shape and saves each
     * one as an issue, so the nodes must keep the IssueFields selection.
     */
    private const val PAGE = "nodes { ...IssueFields } pageInfo { endCursor hasNextPage } totalCount"
    /**
     * Both fragments always travel together because IssueFields spreads PreviewFields; GraphQL
     * rejects a document that spreads an undefined fragment or defines one it never uses.
     */
    private const val FRAGMENTS = "$ISSUE $PREVIEW"
    private const val PUBLICATION = "id name displayName displayDescription locale thumbnailUrl sortIndex version currentIssueId printSubscriptionEnabled freeConsumable freeConsumptionDays hideInNativeKiosk tocSettings { pageLabelsEnabled style }"

    const val METADATA = "query { metadata { name locale updatedAt } }"
    /**
     * Every variable is optional; the repository drops null entries before sending, so a missing
     * one leaves that argument unset.
     */
    const val ISSUES = "query(\$filter: IssueFilter, \$sort: Sort, \$limit: Int, \$after: String) { issues(filter: \$filter, sort: \$sort, limit: \$limit, after: \$after) { $PAGE } } $FRAGMENTS"
    /**
     * The issues-prefixed variables page the issues nested inside each publication, separately
     * from the outer publications page.
     */
    const val PUBLICATIONS = "query(\$filter: PublicationFilter, \$sort: Sort, \$limit: Int, \$after: String, \$includeStandalone: Boolean, \$issuesFilter: IssueFilter, \$issuesSort: Sort, \$issuesLimit: Int, \$issuesAfter: String) { publications(filter: \$filter, sort: \$sort, limit: \$limit, after: \$after, includeStandalone: \$includeStandalone) { nodes { $PUBLICATION issues(filter: \$issuesFilter, sort: \$issuesSort, limit: \$issuesLimit, after: \$issuesAfter) { $PAGE } } pageInfo { endCursor hasNextPage } totalCount } } $FRAGMENTS"
    const val PUBLICATION_PRODUCTS = "query(\$filter: ProductFilter, \$limit: Int, \$offset: Int, \$after: String) { publicationProducts(filter: \$filter, limit: \$limit, offset: \$offset, after: \$after) { nodes { productId publicationId name type period price currency } pageInfo { endCursor hasNextPage } totalCount } }"
    const val SUBSCRIPTIONS = "query(\$filter: SubscriptionFilter, \$limit: Int, \$after: String) { subscriptions(filter: \$filter, limit: \$limit, after: \$after) { nodes { id productId name displayName period unlocksAllContentDuringPeriod sortIndex hidden publicationId } pageInfo { endCursor hasNextPage } totalCount } }"
    const val CATEGORIES = "query(\$filter: CategoryFilter, \$sort: Sort, \$limit: Int, \$after: String, \$enabled: Boolean, \$issuesFilter: IssueFilter, \$issuesSort: Sort, \$issuesLimit: Int, \$issuesAfter: String) { categories(filter: \$filter, sort: \$sort, limit: \$limit, after: \$after, enabled: \$enabled) { nodes { id name thumbnailUrl parentId enabled issues(filter: \$issuesFilter, sort: \$issuesSort, limit: \$issuesLimit, after: \$issuesAfter) { $PAGE } } pageInfo { endCursor hasNextPage } totalCount } } $FRAGMENTS"
    const val SEARCH = "query(\$phrase: String!, \$searchTitle: Boolean, \$searchDescription: Boolean, \$searchFullText: Boolean, \$searchTags: Boolean, \$sort: Sort, \$limit: Int, \$after: String) { search(phrase: \$phrase, searchTitle: \$searchTitle, searchDescription: \$searchDescription, searchFullText: \$searchFullText, searchTags: \$searchTags, sort: \$sort, limit: \$limit, after: \$after) { $PAGE } } $FRAGMENTS"
    /**
     * Accepts ids, alias or externalId; the repository sends one of them per call.
     */
    const val ISSUE_LOOKUP = "query(\$ids: [String!], \$alias: String, \$externalId: String) { issueLookup(ids: \$ids, alias: \$alias, externalId: \$externalId) { ...IssueFields } } $FRAGMENTS"
    /**
     * Here ids is required, unlike in ISSUE_LOOKUP; only PreviewFields is defined because nothing
     * spreads IssueFields.
     */
    const val PREVIEWS = "query(\$ids: [String!]!) { previews(ids: \$ids) { ...PreviewFields } } $PREVIEW"
    /**
     * The options field has no sub-selection, so in GraphQL it must be a scalar or enum type, or a
     * list of them.
     */
    const val PURCHASE_OPTIONS = "query { purchaseOptions { options } }"
    /**
     * The only mutation: it sends receipts and gets back each receipt's upload state plus an
     * isInvalid flag, the shape that CatalogReceipts is parsed from.
     */
    const val UPLOAD_RECEIPTS = "mutation(\$receipts: [ReceiptInput!]!) { uploadReceipts(receipts: \$receipts) { receipts { id data bundleId isUploaded } isInvalid } }"
}
