/*
 * Presents issues inside a FrameLayout that carries the presenter_container id. The pager fragment
 * goes into that container, and the action bar follows the shown fragment's configuration.
 */
package com.raltalor.purple.android.presentation

import android.os.Bundle
import android.view.Menu
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.presenter.storytelling.IssuePagerFragment
import com.raltalor.purple.android.presenter.storytelling.PresenterFragment

/**
 * Presents the issues the kiosk opens (intent extra `open_params`) in an [IssuePagerFragment].
 */
class PresenterActivity : AppCompatActivity() {

    lateinit var presenterContext: PresenterContext
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = application as PurpleApplication
        // Built before super.onCreate, because fragments restored there may already read
        // presenterContext.
        presenterContext = PresenterContext(StorytellingPresenterComponent(app), app.bookmarkStore)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.presenter_container })
        // Only on a fresh start; after recreation the fragment manager has restored the pager
        // already.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.presenter_container, IssuePagerFragment()).commit()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val config = (supportFragmentManager.findFragmentById(R.id.presenter_container) as? PresenterFragment)?.getActionBarConfig()
        // Hidden only when the shown PresenterFragment's config has masterVisible false; no
        // fragment, no config or a null value keep the bar shown.
        supportActionBar?.apply { if (config?.masterVisible != false) show() else hide() }
        return super.onPrepareOptionsMenu(menu)
    }
}
