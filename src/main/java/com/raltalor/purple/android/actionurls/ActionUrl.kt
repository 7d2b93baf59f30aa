/*
 * An action URI plus extra arguments, which are empty unless given.
 */
package com.raltalor.purple.android.actionurls

import android.net.Uri

class ActionUrl(val actionUri: Uri, val arguments: Map<String, Any?> = emptyMap())
