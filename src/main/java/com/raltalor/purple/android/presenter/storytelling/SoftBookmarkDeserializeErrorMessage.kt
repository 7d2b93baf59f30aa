/*
 * Builds a message for a soft bookmark that could not be deserialized, including the IOException's
 * text.
 */
package com.raltalor.purple.android.presenter.storytelling

import java.io.IOException

internal class SoftBookmarkDeserializeErrorMessage(private val e: IOException) : () -> String {

    override fun invoke(): String {
        return "Could not deserialize soft-bookmark: ${e.message}"
    }

}
