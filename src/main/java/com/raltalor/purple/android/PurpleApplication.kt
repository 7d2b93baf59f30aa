package com.raltalor.purple.android

import android.app.Application
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.kiosk.DefaultIssueCleanupManager
import com.raltalor.purple.android.kiosk.DefaultKioskManager
import com.raltalor.purple.android.kiosk.DefaultKioskNavigator
import okhttp3.OkHttpClient
import java.io.File

/**
 * The start: creates each of the app's parts once, by hand, and sets them going.
 */
class PurpleApplication : Application() {

    lateinit var actionUrlManager: ActionUrlManager
        private set

    lateinit var kioskNavigator: DefaultKioskNavigator
        private set

    lateinit var kioskManager: DefaultKioskManager
        private set

    lateinit var issueCleanupManager: DefaultIssueCleanupManager
        private set

    val baseUrl: String
        get() = getString(R.string.base_url)

    val homeUrl: String
        get() = getString(R.string.home_url)

    override fun onCreate() {
        super.onCreate()
        actionUrlManager = ActionUrlManager()
        kioskNavigator = DefaultKioskNavigator(File(filesDir, "content"), OkHttpClient(), baseUrl)
        kioskManager = DefaultKioskManager(kioskNavigator)
        issueCleanupManager = DefaultIssueCleanupManager(kioskNavigator, resources.getInteger(R.integer.issue_cleanup_max_issues))
    }
}
