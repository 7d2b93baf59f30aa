/*
 * Base class for presenter fragments. Dependencies are injected in onAttach before the base class
 * attaches, so they are in place by onCreate. Subclasses release view references in
 * clearViewReferences, which runs before the base onDestroyView.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.ui.ActionBarConfig

/**
 * A fragment presenting content in the [com.raltalor.purple.android.presentation.PresenterActivity]; its
 * dependencies are injected when it is attached.
 */
abstract class PresenterFragment : Fragment() {

    protected abstract fun injectDependencies(context: Context)

    abstract fun getActionBarConfig(): ActionBarConfig?

    abstract fun isActionBarEnabled(): Boolean

    abstract fun getTrackingParams(): Map<String, String>

    protected open fun clearViewReferences() {
    }

    override fun onAttach(context: Context) {
        injectDependencies(context)
        super.onAttach(context)
    }

    override fun onDestroyView() {
        clearViewReferences()
        super.onDestroyView()
    }
}
