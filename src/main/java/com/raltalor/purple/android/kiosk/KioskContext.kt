/*
 * What the hosting activity lends the kiosk: showing fragments and dialogs, and opening content,
 * which suspends and returns a boolean.
 */
package com.raltalor.purple.android.kiosk

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

interface KioskContext {

    fun showFragment(fragment: Fragment)

    fun showDialog(dialog: DialogFragment)

    suspend fun openContent(openParams: ContentOpenHandler.OpenParams, extras: Bundle): Boolean
}
