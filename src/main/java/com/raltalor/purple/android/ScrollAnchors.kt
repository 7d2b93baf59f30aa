/*
 * Turns an open-issue action URL into a scroll position for opening content.
 */
package com.raltalor.purple.android

import android.net.Uri
import com.raltalor.purple.android.kiosk.ContentOpenHandler
import com.raltalor.purple.android.util.actionurls.ActionUrlPatterns

/**
 * The position an open-issue action URL asks for: the page index of its `/page/<index>` part and the page element
 * of its `#alias`; null if it has neither.
 */
fun createScrollAnchor(uri: Uri): ContentOpenHandler.OpenPosition? {
    val positionMatcher = ActionUrlPatterns.PATTERN_OPEN_ISSUE_AND_POSITION.matcher(uri.toString())
    // Only a full match of the pattern counts; group 2 goes through toInt(), which throws
    // NumberFormatException if it is not an integer.
    val pageIndex = if (positionMatcher.matches()) positionMatcher.group(2).toInt() else null
    // An empty fragment is treated like a missing one.
    val alias = uri.fragment?.takeIf { it.isNotEmpty() }
        ?.let { ContentOpenHandler.OpenAlias(it, ContentOpenHandler.ContentElementAlignment.TOP_LEFT) }
    return if (pageIndex == null && alias == null) null else ContentOpenHandler.OpenPosition(pageIndex, null, null, alias)
}
