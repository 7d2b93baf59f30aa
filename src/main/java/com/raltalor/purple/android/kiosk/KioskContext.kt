package com.raltalor.purple.android.kiosk

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

interface KioskContext {

    fun showFragment(fragment: Fragment)

    fun showDialog(dialog: DialogFragment)
}
