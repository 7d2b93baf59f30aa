/*
 * Supplies the failure text used when open params are missing or fail to parse.
 */
package com.raltalor.purple.android.ui.web.content

internal object NoParamsMessage : () -> String {
    override fun invoke(): String {
        return "No valid params provided"
    }
}
