package com.raltalor.purple.android.ui

/**
 * How the presenter shows its action bars: the master (issue) bar, the detail bar and the menu.
 */
class ActionBarConfig(
    val masterVisible: Boolean,
    val hiddenByDefault: Boolean,
    val detailVisible: Boolean,
    val title: String?,
    val isActionBarEnabled: Boolean,
    val isIssueBarEnabled: Boolean,
    val isMenuEnabled: Boolean,
    val isModal: Boolean
)
