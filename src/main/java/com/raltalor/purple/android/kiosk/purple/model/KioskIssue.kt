/*
 * An Issue type for the kiosk that adds no members.
 */
package com.raltalor.purple.android.kiosk.purple.model

interface KioskIssue : Issue
