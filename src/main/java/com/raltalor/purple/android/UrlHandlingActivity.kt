/*
 * Marks activities that can be handed a URL to display themselves.
 */
package com.raltalor.purple.android

/**
 * An activity that shows web pages itself.
 */
interface UrlHandlingActivity {

    fun openUrl(url: String)
}
