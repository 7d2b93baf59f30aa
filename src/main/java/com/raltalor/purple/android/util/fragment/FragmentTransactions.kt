/*
 * Replaces whatever fragment is in the container. It optionally records the change on the back
 * stack under a name, which may be null.
 */
package com.raltalor.purple.android.util.fragment

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentTransactions {

    @JvmStatic
    fun replaceFragment(
        fragmentManager: FragmentManager,
        fragment: Fragment,
        @IdRes containerId: Int,
        addToBackStack: Boolean,
        backStackName: String?
    ) {
        val transaction = fragmentManager.beginTransaction().replace(containerId, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(backStackName)
        }
        // commit() applies the change later and throws if the manager's state is already saved.
        transaction.commit()
    }
}
