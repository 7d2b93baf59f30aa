/*
 * MultiIssueContentPresenterComponent picks the mode from the intent's content_presenter extra.
 */
package com.raltalor.purple.android.presenter.storytelling

/**
 * Issues: the pager shows whole issues. Articles: each issue is a channel of articles, opened at its first page.
 */
enum class PresenterMode {
    ISSUES,
    ARTICLES
}
