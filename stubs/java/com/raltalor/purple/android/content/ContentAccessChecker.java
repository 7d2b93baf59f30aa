/*
 * Stand-in for the paywall of the sign-in service (not rebuilt): it keeps the ids of the issues access was denied to.
 */
package com.raltalor.purple.android.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentAccessChecker {

    public final List<String> deniedIssueIds = new CopyOnWriteArrayList<>();

    public void onAccessDenied(String issueId) {
        deniedIssueIds.add(issueId);
    }
}
