/*
 * Both bundles name a content presenter and set the embedded display mode by its enum name. Only
 * the presenter name differs: KioskContentPresenter for kiosk issues, ChannelContentPresenter for
 * channel content.
 */
package com.raltalor.purple.android.kiosk

import android.os.Bundle
import androidx.core.os.bundleOf
import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.ui.web.DisplayMode

/**
 * The extras the presenter opens an issue of the kiosk with.
 */
@Suppress("UNUSED_PARAMETER")
object KioskUtils {

    fun createContentExtrasBundle(issue: Issue): Bundle = createExtrasBundle("KioskContentPresenter")

    fun createChannelContentExtrasBundle(issue: Issue): Bundle = createExtrasBundle("ChannelContentPresenter")

    private fun createExtrasBundle(contentPresenter: String) =
        bundleOf("content_presenter" to contentPresenter, "display_mode" to DisplayMode.EMBEDDED.name)
}
