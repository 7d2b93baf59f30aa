package com.raltalor.purple.android.presenter.storytelling;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the log message used when there is no issue to display.
 */
final class NoIssueFoundMessage extends Lambda<Object> implements Function0<Object> {

    public static final NoIssueFoundMessage INSTANCE = new NoIssueFoundMessage();

    NoIssueFoundMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "No issue found to display, exiting presenter";
    }

}
