/*
 * Turns a lambda into a ViewModelProvider factory. Each request builds a new model and casts it to
 * the requested class, throwing on a mismatch.
 */
package com.raltalor.purple.android.presenter.storytelling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Creates the view model of type [T] through [create].
 */
class ViewModelFactory<T : ViewModel>(private val create: () -> T) : ViewModelProvider.Factory {

    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = modelClass.cast(create())!!
}
