package com.raltalor.purple.android.ui

import androidx.fragment.app.Fragment

/**
 * A fragment showing content of an issue.
 */
abstract class ContentFragment : Fragment()
