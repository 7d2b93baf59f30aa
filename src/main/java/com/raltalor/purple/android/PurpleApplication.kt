package com.raltalor.purple.android

import android.app.Application
import com.raltalor.purple.android.actionurls.ActionUrlManager

/**
 * The start: creates each of the app's parts once, by hand, and sets them going.
 */
class PurpleApplication : Application() {

    lateinit var actionUrlManager: ActionUrlManager
        private set

    val baseUrl: String
        get() = getString(R.string.base_url)

    val homeUrl: String
        get() = getString(R.string.home_url)

    override fun onCreate() {
        super.onCreate()
        actionUrlManager = ActionUrlManager()
    }
}
