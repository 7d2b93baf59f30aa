/*
 * Builds, when invoked, a log message showing the uri of a jump-to-element url.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.net.Uri

internal class JumpToElementUrlMessage(private val uri: Uri) : () -> String {

    override fun invoke(): String {
        return "jump to element url: $uri"
    }

}
