/*
 * Launcher activity with one container. It starts on the kiosk home page and then swaps in the
 * fragments, dialogs and URLs the kiosk asks for, and it opens content in a separate
 * PresenterActivity. A request that arrives while the activity is not resumed is queued and run in
 * onPostResume, and the activity brings itself to the front so that point is reached.
 */
package com.raltalor.purple.android.ui

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.UrlHandlingActivity
import com.raltalor.purple.android.kiosk.ContentOpenHandler
import com.raltalor.purple.android.kiosk.KioskContext
import com.raltalor.purple.android.presentation.PresenterActivity
import com.raltalor.purple.android.ui.web.WebFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The launcher: shows the kiosk's home page and whatever the kiosk asks it to show, coming to the front for it.
 */
class PurpleKioskActivity : AppCompatActivity(), KioskContext, UrlHandlingActivity {

    /**
     * Pending show actions: whenResumed fills it only while the activity is not resumed, and
     * onPostResume empties it.
     */
    private val shownOnResume = mutableListOf<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.kiosk_container })
        // Only on first creation; after recreation the fragment manager restores the current
        // fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.kiosk_container, WebFragment.newInstance((application as PurpleApplication).homeUrl))
                .commit()
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs after the activity and its fragments have resumed, so queued transactions can
        // commit. Clearing afterwards runs each action only once.
        shownOnResume.forEach { it() }
        shownOnResume.clear()
    }

    private fun whenResumed(show: () -> Unit) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return show()
        shownOnResume += show
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // creating a new one; it then reaches onPostResume and drains the queue.
        startActivity(Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /**
     * Replaces the current screen and adds it to the back stack, so Back returns to the previous
     * screen.
     */
    override fun showFragment(fragment: Fragment) = whenResumed {
        supportFragmentManager.beginTransaction()
            .replace(R.id.kiosk_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun openUrl(url: String) = showFragment(WebFragment.newInstance(url))

    override fun showDialog(dialog: DialogFragment) = whenResumed {
        // The dialog's simple class name serves as its fragment tag.
        dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
    }

    override suspend fun openContent(openParams: ContentOpenHandler.OpenParams, extras: Bundle): Boolean =
        withContext(Dispatchers.Main.immediate) {
            // open_params is the key that the presenter's component and
            // StorytellingFragment.handleIntent read; the method always returns true.
            startActivity(Intent(this@PurpleKioskActivity, PresenterActivity::class.java).putExtras(extras).putExtra("open_params", openParams))
            true
        }
}
