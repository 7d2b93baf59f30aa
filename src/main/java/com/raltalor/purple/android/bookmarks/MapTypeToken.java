/*
 * Carries the Map<String, String> type for Gson, which erasure of generics would otherwise lose.
 */
package com.raltalor.purple.android.bookmarks;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class MapTypeToken extends TypeToken<Map<String, String>> {
}
