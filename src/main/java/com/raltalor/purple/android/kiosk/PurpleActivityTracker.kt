/*
 * Registers itself for every activity's lifecycle callbacks when constructed, so it sees only
 * activities that come later. currentActivity follows resume and pause and is null between one
 * activity's pause and the next one's resume. kioskContext is set when an activity implementing
 * KioskContext is created and cleared only when that same activity is destroyed.
 */
package com.raltalor.purple.android.kiosk

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Knows the activity in the foreground, and the launcher while it lives.
 */
class PurpleActivityTracker(application: Application) : Application.ActivityLifecycleCallbacks {

    var currentActivity: Activity? = null
        private set

    var kioskContext: KioskContext? = null
        private set

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is KioskContext) kioskContext = activity
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        if (kioskContext === activity) kioskContext = null
    }
}
