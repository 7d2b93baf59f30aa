/*
 * An issue summary type that Issue extends, adding no members.
 */
package com.raltalor.purple.android.kiosk.purple.model

interface BaseIssue : IssueSummary
