/*
 * Creates the login screen for a given login mode, returned as a plain Fragment.
 */
package com.raltalor.purple.android.ui

import androidx.fragment.app.Fragment
import com.raltalor.purple.android.entitlement.LoginFragment
import com.raltalor.purple.android.entitlement.LoginMode

/**
 * Creates the kiosk's screens that come from other services.
 */
class KioskFragmentFactory {

    fun createLoginFragment(loginMode: LoginMode): Fragment = LoginFragment.newInstance(loginMode)
}
