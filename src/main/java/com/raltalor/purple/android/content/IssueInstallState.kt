/*
 * Install states an issue can report; GraphqlIssueState carries one of them.
 */
package com.raltalor.purple.android.content

enum class IssueInstallState {
    NOT_INSTALLED,
    DOWNLOADING,
    PAUSED,
    INSTALLED
}
