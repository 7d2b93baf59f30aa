/*
 * Shows a spinner in an AlertDialog whose title, message and task id come from the arguments
 * bundle set by newInstance, so they survive the fragment being recreated. When the dialog is
 * cancelled, the application is told with RESULT_CANCELED if it implements DialogDismissListener.
 */
package com.raltalor.purple.android.commons.view

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.util.DialogDismissListener

/**
 * A progress dialog for the task [progressId] names. Cancelling it is reported to the app's [DialogDismissListener].
 */
class ProgressDialogFragment : DialogFragment() {

    /**
     * Throws when the fragment has no arguments or no id, so create it only through newInstance.
     */
    val progressId: String
        get() = requireArguments().getString(ARG_PROGRESS_ID)!!

    /**
     * Title and message are string resource ids read from the arguments each time the dialog is
     * built.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(requireArguments().getInt(ARG_TITLE))
        .setMessage(requireArguments().getInt(ARG_MESSAGE))
        .setView(ProgressBar(requireContext()))
        .create()

    /**
     * Nothing is reported if the fragment is detached or the application is not a
     * DialogDismissListener.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (activity?.application as? DialogDismissListener)?.onDialogFragmentDismiss(this, Activity.RESULT_CANCELED)
    }

    companion object {
        const val TAG = "ProgressDialogFragment"
        private const val ARG_PROGRESS_ID = "progress_id"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        fun newInstance(progressId: String, @StringRes title: Int, @StringRes message: Int) = ProgressDialogFragment().apply {
            arguments = bundleOf(ARG_PROGRESS_ID to progressId, ARG_TITLE to title, ARG_MESSAGE to message)
        }
    }
}
