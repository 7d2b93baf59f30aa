/*
 * Extension form of the same PackageMappers channel check, called as issue.isChannelIssue().
 */
package com.raltalor.purple.android.issue

import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.mapping.PackageMappers

fun Issue.isChannelIssue() = PackageMappers.isChannelIssue(this)
