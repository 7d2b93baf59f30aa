/*
 * Forwards each KioskContext call to the context PurpleActivityTracker holds at the moment of the
 * call, reading it again on every call.
 */
package com.raltalor.purple.android.kiosk

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * The [KioskContext] for the app's parts that outlive an activity: the launcher, while it lives.
 */
class CurrentKioskContext(private val purpleActivityTracker: PurpleActivityTracker) : KioskContext {

    private val kioskContext: KioskContext?
        get() = purpleActivityTracker.kioskContext

    override fun showFragment(fragment: Fragment) {
        // Does nothing when no kiosk context is being tracked.
        kioskContext?.showFragment(fragment)
    }

    override fun showDialog(dialog: DialogFragment) {
        kioskContext?.showDialog(dialog)
    }

    /**
     * Returns false when no kiosk context is being tracked.
     */
    override suspend fun openContent(openParams: ContentOpenHandler.OpenParams, extras: Bundle): Boolean =
        kioskContext?.openContent(openParams, extras) ?: false
}
