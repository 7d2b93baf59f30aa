/*
 * Parses the build's ReleaseMode once from a string resource; valueOf throws unless the text
 * matches a constant name exactly.
 */
package com.raltalor.purple.android.config

import android.content.Context
import com.raltalor.purple.android.R

class ConfigurationManager(context: Context) {

    val releaseMode: ReleaseMode = ReleaseMode.valueOf(context.getString(R.string.release_mode))
}
