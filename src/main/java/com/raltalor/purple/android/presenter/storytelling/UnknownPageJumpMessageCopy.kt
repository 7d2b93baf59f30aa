package com.raltalor.purple.android.presenter.storytelling

import kotlin.jvm.internal.Ref

internal class UnknownPageJumpMessageCopy(private val elementUrl: Ref.ObjectRef<String>) : () -> String {

    /**
     * The ref is read when invoked, not when this object is created.
     */
    override fun invoke(): String {
        return "Unknown page for jump to element url: ${elementUrl.element}"
    }

}
