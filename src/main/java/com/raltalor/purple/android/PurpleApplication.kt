package com.raltalor.purple.android

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.app.tracking.airship.AirshipTrackingService
import com.raltalor.purple.android.bookmarks.BookmarkDatabase
import com.raltalor.purple.android.bookmarks.BookmarkRepository
import com.raltalor.purple.android.bookmarks.BookmarkStore
import com.raltalor.purple.android.bookmarks.PurpleBookmarkManager
import com.raltalor.purple.android.bookmarks.SharedPrefsBookmarkStore
import com.raltalor.purple.android.config.ConfigurationManager
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import com.raltalor.purple.android.device.DeviceIdManager
import com.raltalor.purple.android.lifecycle.ActivityLifecycleTracker
import com.raltalor.purple.android.push.PushManager
import com.raltalor.purple.android.tracking.PurpleTrackingManager
import com.raltalor.purple.android.tracking.TrackingManager

/**
 * The start: creates each of the app's parts once, by hand, and sets them going.
 */
class PurpleApplication : Application() {

    lateinit var actionUrlManager: ActionUrlManager
        private set

    lateinit var pushManager: PushManager
        private set

    lateinit var deviceIdManager: DeviceIdManager
        private set

    lateinit var consentManagementPlatform: ConsentManagementPlatform
        private set

    lateinit var trackingManager: TrackingManager
        private set

    lateinit var activityLifecycleTracker: ActivityLifecycleTracker
        private set

    lateinit var bookmarkDatabase: BookmarkDatabase
        private set

    lateinit var bookmarkManager: BookmarkRepository
        private set

    lateinit var bookmarkStore: BookmarkStore
        private set

    val baseUrl: String
        get() = getString(R.string.base_url)

    val homeUrl: String
        get() = getString(R.string.home_url)

    override fun onCreate() {
        super.onCreate()
        actionUrlManager = ActionUrlManager()
        pushManager = PushManager()
        deviceIdManager = DeviceIdManager(this)
        consentManagementPlatform = ConsentManagementPlatform(this)
        trackingManager = PurpleTrackingManager(
            this, deviceIdManager, ConfigurationManager(this), actionUrlManager, pushManager, consentManagementPlatform
        ) { listOf(AirshipTrackingService(it)) }
        activityLifecycleTracker = ActivityLifecycleTracker(this, trackingManager)
        bookmarkDatabase = Room.databaseBuilder(this, BookmarkDatabase::class.java, "bookmarks.db").build()
        bookmarkManager = PurpleBookmarkManager(this, bookmarkDatabase, trackingManager)
        bookmarkStore = SharedPrefsBookmarkStore(getSharedPreferences("bookmarks", Context.MODE_PRIVATE))
    }
}
