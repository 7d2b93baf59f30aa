/*
 * Logs each Throwable from a bookmark menu update through the IssuePagerFragment companion logger,
 * with the message passed as a function.
 */
package com.raltalor.purple.android.presenter.storytelling

import io.reactivex.functions.Consumer

internal object BookmarkMenuErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        IssuePagerFragment.COMPANION.logger.error(e, BookmarkMenuUpdateErrorMessage(e))
    }
}
