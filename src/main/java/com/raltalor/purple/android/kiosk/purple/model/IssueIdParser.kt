/*
 * contentId always prefixes the catalog kiosk id, so 42 gives catalog:42. parse returns the whole
 * string when there is no colon.
 */
package com.raltalor.purple.android.kiosk.purple.model

/**
 * Content ids are "<kioskId>:<issueId>"; [parse] gives the issue id back.
 */
object IssueIdParser {
    const val CATALOG_KIOSK_ID = "catalog"

    fun contentId(issueId: String) = "$CATALOG_KIOSK_ID:$issueId"

    fun parse(contentId: String): String = contentId.substringAfter(':')
}
