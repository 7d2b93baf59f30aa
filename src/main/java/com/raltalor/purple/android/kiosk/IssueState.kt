/*
 * An install state with its download progress in percent, 0 by default.
 */
package com.raltalor.purple.android.kiosk

import com.raltalor.purple.android.content.IssueInstallState

data class IssueState(val installState: IssueInstallState, val progress: Int = 0)
