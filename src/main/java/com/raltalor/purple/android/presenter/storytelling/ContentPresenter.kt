package com.raltalor.purple.android.presenter.storytelling

import android.graphics.Bitmap

interface ContentPresenter {

    fun loadIssue(): PresentedIssue?

    fun loadPage(): PresentedPage?

    fun presenterInfo(): PresenterInfo

    fun createScreenshot(): Bitmap?

    class PresentedIssue(val id: String, val name: String?)

    class PresentedPage(
        val id: String?,
        val alias: String?,
        val pageIndex: Int?,
        val pageLabel: String?,
        val sharing: Sharing?
    )

    class Sharing(val text: String?, val externalUrl: String?)

    class PresenterInfo(val presenterName: String)
}
