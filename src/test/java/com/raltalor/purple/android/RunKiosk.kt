/*
 * Runs the app under Robolectric as a test that asserts nothing. It prints what the launcher
 * shows: the activity and fragment types, the URL the web view last loaded, and the names of the
 * JavaScript bridges registered on the fragment.
 */
package com.raltalor.purple.android

import com.raltalor.purple.android.ui.PurpleKioskActivity
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: the stub server, then the launcher under Robolectric, printing what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunKiosk {

    @Test
    fun run() {
        StubServer.start()
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // single() fails the run unless the activity holds exactly one fragment.
        val fragment = activity.supportFragmentManager.fragments.single() as WebFragment
        println("Launcher: ${activity.javaClass.simpleName} showing ${fragment.javaClass.simpleName}")
        println("Loaded URL: ${shadowOf(fragment.webView).lastLoadedUrl}")
        println("Registered bridges: ${fragment.bridges.keys}")
    }
}
