/*
 * Starts an ACTION_VIEW intent for a URL with any extra flags. It logs a warning instead of
 * failing when there is no activity or no app able to handle the intent.
 */
package com.raltalor.purple.android.util.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import mu.KLogging

/**
 * Opens URLs in the app the system has for them, e.g. the browser.
 */
object IntentLauncher : KLogging() {

    fun launchUrl(activity: Activity?, url: String, vararg flags: Int) {
        if (activity == null) {
            logger.warn { "No activity available to open '$url'" }
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Flags are added one by one, so passing none leaves the intent's default flags.
        flags.forEach { intent.addFlags(it) }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logger.warn(e) { "No app to open '$url'" }
        }
    }
}
