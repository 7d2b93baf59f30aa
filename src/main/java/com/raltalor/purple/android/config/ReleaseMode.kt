/*
 * Build modes that ConfigurationManager can parse from its resource.
 */
package com.raltalor.purple.android.config

enum class ReleaseMode {
    DEVELOPMENT,
    RELEASE
}
