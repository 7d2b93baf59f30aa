package com.raltalor.purple.android.actionurls

import android.net.Uri

/**
 * A configured URL as an action URI: action URIs stay as they are, web URLs become an open-resource action.
 */
fun Uri.toActionUri(): Uri =
    if (scheme == "pkapp") this else Uri.parse("pkapp:action/open?url=" + Uri.encode(toString()))
