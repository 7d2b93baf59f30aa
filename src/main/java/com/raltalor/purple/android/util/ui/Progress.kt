/*
 * Debounces a visibility flag through a main-thread Handler. Each setVisible cancels the pending
 * update and reposts it with the show or hide delay, and the update reports only real changes.
 */
package com.raltalor.purple.android.util.ui

import android.os.Handler
import android.os.Looper

/**
 * A progress indicator that shows only after [showDelayInMillis] and hides [hideDelayInMillis] after it is no
 * longer wanted, so short tasks show none.
 */
class Progress(
    private val showDelayInMillis: Long,
    private val hideDelayInMillis: Long,
    private val visibleChanged: (Boolean) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var visible = false
    private var shown = false
    private val update = Runnable {
        if (shown != visible) {
            shown = visible
            visibleChanged(visible)
        }
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        // For example, true then false within the show delay: the hide update finds visible equal
        // to shown, so nothing is reported at all.
        handler.removeCallbacks(update)
        handler.postDelayed(update, if (visible) showDelayInMillis else hideDelayInMillis)
    }
}
