/*
 * Passes Firebase Cloud Messaging token refreshes and incoming messages to the application's push
 * manager, wrapping each message in a PushMessage. The manager is fetched on every call, and the
 * application must be a PurpleApplication.
 */
package com.raltalor.purple.android.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.raltalor.purple.android.PurpleApplication

/**
 * Receives the push token and messages from Firebase Cloud Messaging and hands them to the [PushManager].
 */
class FcmIntentService : FirebaseMessagingService() {

    private val pushManager: PushManager
        get() = (application as PurpleApplication).pushManager

    override fun onNewToken(token: String) = pushManager.onPushTokenReceived(token)

    override fun onMessageReceived(remoteMessage: RemoteMessage) =
        pushManager.onPushMessageReceived(PushMessage(remoteMessage))
}
