package com.raltalor.purple.android.content

enum class PackageInstallState {
    UNKNOWN
}
