/*
 * Holds the parsed form of an open-resource action URL, which parseWebActionUrl reads from the
 * URL's query string.
 */
package com.raltalor.purple.android

import android.net.Uri
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.ui.web.DisplayMode

/**
 * What an open-resource action URL asks for: the page, its type and how it is shown.
 */
data class WebActionUrl(
    val url: String,
    val type: String?,
    val displayMode: DisplayMode,
    val backLabel: String?,
    val closeLabel: String?,
    val closeOperation: String?,
    val backOperation: String?
)

/**
 * Reads an open-resource action URL's query parameters; the display mode is EMBEDDED unless it says MODAL.
 */
fun parseWebActionUrl(actionUrl: ActionUrl): WebActionUrl {
    /**
     * Copies only the encoded query into a new Uri so that getQueryParameter can decode it; a
     * missing url parameter becomes an empty string, and the other missing ones stay null.
     */
    val query = Uri.Builder().encodedQuery(actionUrl.actionUri.encodedQuery).build()
    /**
     * displayMode=modal in any letter case gives MODAL; an absent or any other value gives
     * EMBEDDED.
     */
    return WebActionUrl(
        query.getQueryParameter("url").orEmpty(),
        query.getQueryParameter("type"),
        if (DisplayMode.MODAL.name.equals(query.getQueryParameter("displayMode"), true)) DisplayMode.MODAL else DisplayMode.EMBEDDED,
        query.getQueryParameter("backLabel"),
        query.getQueryParameter("closeLabel"),
        query.getQueryParameter("closeOperation"),
        query.getQueryParameter("backOperation")
    )
}
