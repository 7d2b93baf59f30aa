/*
 * Keeps the registered action URL handlers and routes each URL string to them.
 */
package com.raltalor.purple.android.actionurls

import android.net.Uri
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Offers each action URL to the registered handlers, in the order they were added, until one handles it.
 */
class ActionUrlManager {

    /**
     * Copy-on-write, so handlers can be added or removed while a URL is being dispatched;
     * addIfAbsent keeps each handler at most once.
     */
    private val handlers = CopyOnWriteArrayList<ActionUrlHandler>()

    fun addActionUrlHandler(handler: ActionUrlHandler) {
        handlers.addIfAbsent(handler)
    }

    fun removeActionUrlHandler(handler: ActionUrlHandler) {
        handlers.remove(handler)
    }

    @JvmOverloads
    fun handleActionUrl(url: String, arguments: Map<String, Any?> = emptyMap()): Boolean {
        val actionUrl = ActionUrl(Uri.parse(url), arguments)
        // any() stops at the first handler that returns true; with no handlers, or none that
        // handles the URL, the result is false.
        return handlers.any { it.handleActionUrl(actionUrl) }
    }
}
