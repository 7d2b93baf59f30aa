/*
 * Passes each push token and message to every registered listener in the order they registered.
 * With no listeners, both are dropped.
 */
package com.raltalor.purple.android.push

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands received push tokens and messages on to the registered listeners.
 */
class PushManager {

    interface PushListener {
        fun onPushTokenReceived(token: String)
        fun onPushMessageReceived(pushMessage: PushMessage)
    }

    /**
     * Copy-on-write iteration lets a listener be added from another thread during a dispatch. A
     * listener added twice is called twice.
     */
    private val listeners = CopyOnWriteArrayList<PushListener>()

    fun registerPushListener(listener: PushListener) {
        listeners += listener
    }

    fun onPushTokenReceived(token: String) = listeners.forEach { it.onPushTokenReceived(token) }

    fun onPushMessageReceived(pushMessage: PushMessage) = listeners.forEach { it.onPushMessageReceived(pushMessage) }
}
