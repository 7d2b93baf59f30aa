package com.raltalor.purple.android

import android.app.Application
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.kiosk.IssueCleanupManager
import com.raltalor.purple.android.kiosk.KioskManager
import com.raltalor.purple.android.kiosk.KioskNavigator
import okhttp3.OkHttpClient
import java.io.File

/**
 * The start: creates each of the app's parts once, by hand, and sets them going.
 */
class PurpleApplication : Application() {

    lateinit var actionUrlManager: ActionUrlManager
        private set

    lateinit var kioskNavigator: KioskNavigator
        private set

    lateinit var kioskManager: KioskManager
        private set

    lateinit var issueCleanupManager: IssueCleanupManager
        private set

    val baseUrl: String
        get() = getString(R.string.base_url)

    val homeUrl: String
        get() = getString(R.string.home_url)

    override fun onCreate() {
        super.onCreate()
        actionUrlManager = ActionUrlManager()
        kioskNavigator = KioskNavigator(File(filesDir, "content"), OkHttpClient(), baseUrl)
        kioskManager = KioskManager(kioskNavigator)
        issueCleanupManager = IssueCleanupManager(kioskNavigator, resources.getInteger(R.integer.issue_cleanup_max_issues))
    }
}
