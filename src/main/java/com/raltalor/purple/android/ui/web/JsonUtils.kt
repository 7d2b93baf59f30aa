/*
 * Shared JSON helpers for the JavaScript bridge: one Gson instance, a handler that logs malformed
 * JSON along with its text, and a mapping from exceptions to error payloads.
 */
package com.raltalor.purple.android.ui.web

import com.google.gson.Gson
import com.raltalor.purple.android.commons.network.OfflineException
import mu.KLogging

object JsonUtils {

    val gson: Gson = Gson()

    val parseErrorHandler = ParseErrorHandler()

    /**
     * The first matching type wins. An API exception keeps its own code; the others map to
     * ILLEGAL_ARGUMENTS, NETWORK or UNKNOWN, each carrying the exception's message.
     */
    fun toErrorPayload(t: Throwable): ErrorPayload = when (t) {
        is JavascriptApiException -> ErrorPayload(t.code, t.message)
        is IllegalArgumentException -> ErrorPayload("ILLEGAL_ARGUMENTS", t.message)
        is OfflineException -> ErrorPayload("NETWORK", t.message)
        else -> ErrorPayload("UNKNOWN", t.message)
    }

    class ParseErrorHandler {
        fun handle(event: JavascriptErrorEvent) {
            logger.warn(event.cause) { "Malformed JSON from JavaScript: ${event.json}" }
        }

        companion object : KLogging()
    }
}
