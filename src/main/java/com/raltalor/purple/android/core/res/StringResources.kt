/*
 * Points at the user agent name string in the core module's resources.
 */
package com.raltalor.purple.android.core.res

import com.raltalor.purple.android.core.R

/**
 * String resources the app reads by role.
 */
object StringResources {
    val USER_AGENT_NAME = R.string.user_agent_name
}
