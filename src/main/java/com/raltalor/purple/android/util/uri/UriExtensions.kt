package com.raltalor.purple.android.util.uri

import android.net.Uri

/**
 * Whether this absolute URI is a web (http or https) address with a host.
 */
val Uri.isWebUrl: Boolean
    get() = (scheme == "http" || scheme == "https") && !host.isNullOrEmpty()
