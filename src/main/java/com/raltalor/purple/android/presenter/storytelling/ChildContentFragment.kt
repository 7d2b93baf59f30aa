/*
 * Abstract base whose companion gives the back stack name child_content, shared by every such
 * fragment.
 */
package com.raltalor.purple.android.presenter.storytelling

import androidx.fragment.app.Fragment

/**
 * Content stacked over the issue pager.
 */
abstract class ChildContentFragment : Fragment() {

    companion object {
        val backStackName: String = "child_content"
    }
}
