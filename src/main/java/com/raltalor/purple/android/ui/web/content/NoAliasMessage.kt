/*
 * Supplies the failure text used when an alias element lacks a usable `aliasOrId`.
 */
package com.raltalor.purple.android.ui.web.content

internal object NoAliasMessage : () -> String {
    override fun invoke(): String {
        return "No valid aliasOrId provided"
    }
}
