/*
 * Copies an issue's install state and progress out of a kiosk IssueState, tagged with an issue id
 * that the caller supplies and that may be null.
 */
package com.raltalor.purple.android.catalog.graphql

import com.raltalor.purple.android.content.IssueInstallState
import com.raltalor.purple.android.kiosk.IssueState

/**
 * An issue's install state as the catalog bridge reports it to the web side.
 */
data class GraphqlIssueState(val issueId: String?, val installState: IssueInstallState, val progress: Int)

fun IssueState.toGraphqlIssueState(issueId: String?) = GraphqlIssueState(issueId, installState, progress)
