/*
 * Supplies FragmentTransactions with the dialog it shows; each get() call goes through
 * StorytellingDialogFragment.newInstance with the same transitionId given at construction.
 */
package com.raltalor.purple.android.presenter.storytelling

import androidx.fragment.app.DialogFragment

import com.raltalor.purple.android.presenter.storytelling.dialog.StorytellingDialogFragment
import com.raltalor.purple.android.ui.fragment.FragmentTransactions

internal class FragmentProviderFactory(private val transitionId: String) : FragmentTransactions.FragmentProvider {

    override fun get(): DialogFragment {
        return StorytellingDialogFragment.newInstance(transitionId)
    }
}
