/*
 * Tells whether an issue is a channel, leaving the whole check to PackageMappers.isChannelIssue.
 */
package com.raltalor.purple.android.channels

import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.mapping.PackageMappers

fun isChannel(issue: Issue) = PackageMappers.isChannelIssue(issue)
