/*
 * Full-screen browser activity that hosts one WebFragment. createIntent writes the URL, page type,
 * back and close labels and back and close operations as extras. onCreate reads them back and
 * passes them to WebFragment.newInstance.
 */
package com.raltalor.purple.android.ui.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.raltalor.purple.android.R

/**
 * The modal browser: a [WebFragment] on the URL it is started with.
 */
class InAppBrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.kiosk_container })
        // Only on first creation; a recreated activity gets its WebFragment back from the fragment
        // manager.
        if (savedInstanceState == null) {
            // An intent without extras or without a URL throws here. createIntent always supplies
            // a URL, while the other strings may be null.
            val extras = intent.extras!!
            // The arguments are positional: the null is actionUrl, followed by type, back label,
            // close label, back operation and close operation, in WebFragment's parameter order.
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.kiosk_container,
                    WebFragment.newInstance(
                        extras.getString(EXTRA_URL)!!, null, extras.getString(EXTRA_TYPE),
                        extras.getString(EXTRA_BACK_LABEL), extras.getString(EXTRA_CLOSE_LABEL),
                        extras.getString(EXTRA_BACK_OPERATION), extras.getString(EXTRA_CLOSE_OPERATION)
                    )
                )
                .commit()
        }
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_BACK_LABEL = "back_label"
        private const val EXTRA_CLOSE_LABEL = "close_label"
        private const val EXTRA_BACK_OPERATION = "back_operation"
        private const val EXTRA_CLOSE_OPERATION = "close_operation"
        private const val EXTRA_SHOW_ACTION_BAR = "show_action_bar"

        @JvmStatic
        fun createIntent(
            context: Context,
            url: String,
            type: String?,
            backLabel: String?,
            closeLabel: String?,
            backOperation: String?,
            closeOperation: String?,
            showActionBar: Boolean
        ): Intent = Intent(context, InAppBrowserActivity::class.java)
            .putExtra(EXTRA_URL, url)
            .putExtra(EXTRA_TYPE, type)
            .putExtra(EXTRA_BACK_LABEL, backLabel)
            .putExtra(EXTRA_CLOSE_LABEL, closeLabel)
            .putExtra(EXTRA_BACK_OPERATION, backOperation)
            .putExtra(EXTRA_CLOSE_OPERATION, closeOperation)
            .putExtra(EXTRA_SHOW_ACTION_BAR, showActionBar)
    }
}
