package com.raltalor.purple.android.presenter.storytelling

import kotlin.jvm.internal.Ref

/**
 * unknown page for element url
 */
internal class UnknownPageJumpMessage(private val elementUrl: Ref.ObjectRef<String>) : () -> String {

    /**
     * Reads elementUrl.element when invoked, not when this object is created, so later writes to
     * the ref show up.
     */
    override fun invoke(): String {
        return "Unknown page for jump to element url: ${elementUrl.element}"
    }

}
