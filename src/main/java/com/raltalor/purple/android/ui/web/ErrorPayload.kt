/*
 * Error types for the JavaScript bridge: coded payloads, API exceptions, malformed-JSON events and
 * display modes.
 */
package com.raltalor.purple.android.ui.web

import com.google.gson.JsonSyntaxException

class ErrorPayload(val code: String, val message: String?)

class JavascriptApiException(val code: String, message: String? = null) : Exception(message)

class JavascriptErrorEvent(val json: String?, val cause: JsonSyntaxException)

enum class DisplayMode { EMBEDDED, MODAL }
