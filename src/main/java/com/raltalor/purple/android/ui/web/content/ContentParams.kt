/*
 * Shapes read from the JSON of a content-open request: which issues to open, display config, and
 * an optional element to open at. Every field except localOnly is nullable.
 */
package com.raltalor.purple.android.ui.web.content

import com.raltalor.purple.android.ui.web.DisplayMode

/**
 * The params of [ContentJavaScriptInterface.open], read from JSON.
 */
class ContentParams(
    val issueIds: List<String>?,
    val localOnly: Boolean,
    val config: ConfigParams?,
    val openElement: OpenElement?
)

class ConfigParams(val displayMode: DisplayMode?, val showActionBar: Boolean?)

class OpenElement(val issueId: String?, val position: PositionParams?)

/**
 * The position may be given by page index, page id, scroll position or alias, each optional.
 */
class PositionParams(val pageIndex: Int?, val pageId: String?, val scrollPosition: Float?, val alias: AliasElement?)

class AliasElement(val aliasOrId: String?, val alignment: ElementAlignment?)

enum class ElementAlignment {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER_CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}
