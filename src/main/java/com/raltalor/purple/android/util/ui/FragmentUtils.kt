/*
 * Shows a dialog fragment at most once per tag.
 */
package com.raltalor.purple.android.util.ui

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

object FragmentUtils {

    /**
     * Shows the dialog the factory creates, unless one with this tag is shown already.
     */
    fun showDialogFragment(fragmentManager: FragmentManager, tag: String, factory: () -> DialogFragment) {
        // Skipping once state is saved avoids the exception showNow would throw, and the factory
        // runs only when the dialog will really be shown.
        if (fragmentManager.findFragmentByTag(tag) == null && !fragmentManager.isStateSaved) {
            factory().showNow(fragmentManager, tag)
        }
    }
}
