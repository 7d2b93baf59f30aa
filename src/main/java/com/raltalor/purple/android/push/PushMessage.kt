package com.raltalor.purple.android.push

/**
 * A received push message; the payload is the message as the push service delivered it.
 */
class PushMessage(val payload: Any?)
