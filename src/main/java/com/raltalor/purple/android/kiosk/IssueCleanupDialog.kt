/*
 * Shows the kept number in its message. The delete button runs cleanup on the IO dispatcher in
 * GlobalScope, so the deletion goes on after the dialog closes. Cancel only dismisses.
 */
package com.raltalor.purple.android.kiosk

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Asks whether to delete the oldest downloaded issues beyond the kept number.
 */
class IssueCleanupDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Taken from the application, so the maxIssues shown is the one cleanup keeps.
        val issueCleanupManager = (requireContext().applicationContext as PurpleApplication).issueCleanupManager
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.issue_cleanup_message, issueCleanupManager.maxIssues))
            .setPositiveButton(R.string.issue_cleanup_delete) { _, _ ->
                GlobalScope.launch(Dispatchers.IO) { issueCleanupManager.cleanup() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
