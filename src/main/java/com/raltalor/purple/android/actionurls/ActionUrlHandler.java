/*
 * A handler lists the URL patterns it supports and returns true once it handles a URL; the Uri
 * overload passes no arguments.
 */
package com.raltalor.purple.android.actionurls;

import android.net.Uri;

import java.util.List;
import java.util.regex.Pattern;

public interface ActionUrlHandler {

    List<Pattern> getSupportedActionUrls();

    boolean handleActionUrl(ActionUrl actionUrl);

    default boolean handleActionUrl(Uri uri) {
        return handleActionUrl(new ActionUrl(uri, java.util.Collections.emptyMap()));
    }
}
