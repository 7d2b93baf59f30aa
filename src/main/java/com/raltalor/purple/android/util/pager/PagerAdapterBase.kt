package com.raltalor.purple.android.util.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * A pager adapter whose pages are child fragments of [fragment].
 */
@Suppress("DEPRECATION")
abstract class PagerAdapterBase(fragment: Fragment) :
    FragmentStatePagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
