/*
 * issueId is the key DefaultKioskNavigator downloads and stores under. It is distinct from the
 * summary's id, which IssueOpenedEvent reports.
 */
package com.raltalor.purple.android.kiosk.purple.model

/**
 * An issue as the kiosk sees it: its content package id ([issueId]), version, content type and
 * the sources its package is downloaded from.
 */
interface Issue : BaseIssue {
    val issueId: String
    val version: Int
    val contentType: String
    val metadata: IssueMetadata
    val publication: IssuePublication
    val reference: IssueIds
    val packageSourceEntries: List<PackageSourceEntry>
    val issueSources: List<IssueSource>
}
