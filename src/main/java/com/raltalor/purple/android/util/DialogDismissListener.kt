/*
 * Callback for a dialog fragment's dismissal together with its result code.
 */
package com.raltalor.purple.android.util

import androidx.fragment.app.DialogFragment

interface DialogDismissListener {

    fun onDialogFragmentDismiss(dialogFragment: DialogFragment?, resultCode: Int)
}
