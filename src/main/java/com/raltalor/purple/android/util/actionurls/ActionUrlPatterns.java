package com.raltalor.purple.android.util.actionurls;

import java.util.regex.Pattern;

public final class ActionUrlPatterns {

    public static final Pattern PATTERN_OPEN_HOME = Pattern.compile("pkapp:action/home");
    public static final Pattern PATTERN_OPEN_MENU = Pattern.compile("pkapp:action/menu");
    public static final Pattern PATTERN_OPEN_SEARCH = Pattern.compile("pkapp:action/search");
    public static final Pattern PATTERN_OPEN_STORE = Pattern.compile("pkapp:action/store");
    /**
     * Group 1 is the optional segment after purchase/. For example, pkapp:action/purchase/abc
     * gives abc, and a bare purchase gives null.
     */
    public static final Pattern PATTERN_PURCHASE = Pattern.compile("pkapp:action/purchase(?:/([^/?#]+))?");
    public static final Pattern PATTERN_START_LOGIN = Pattern.compile("pkapp:action/login");
    public static final Pattern PATTERN_START_OAUTH_LOGIN = Pattern.compile("pkapp://action/oauthLogin(?:\\?.*)?");
    public static final Pattern PATTERN_OPEN_ISSUE_BY_EXTERNAL_ID = Pattern.compile("pkapp://action/issue/externalId/([^/?#]+)(?:\\?.*)?");
    /**
     * Also matches the page form: pkapp:action/issue/abc/page/3 gives group 1 abc. A caller
     * checking both patterns must try the page pattern first to get the page.
     */
    public static final Pattern PATTERN_OPEN_ISSUE = Pattern.compile("pkapp:action/issue/([^/?#]+)(?:/.*)?(?:#.*)?");
    /**
     * Group 2 is the page number, digits only, such as 3 above.
     */
    public static final Pattern PATTERN_OPEN_ISSUE_AND_POSITION = Pattern.compile("pkapp:action/issue/([^/?#]+)/page/(\\d+)(?:#.*)?");
    public static final Pattern PATTERN_BY_ALIAS = Pattern.compile("alias:(.+)");
    public static final Pattern PATTERN_OPEN_RESOURCE = Pattern.compile("pkapp:action/open(?:\\?[^#]*)?(?:#.*)?");
    public static final Pattern PATTERN_OPEN_PREVIOUS_ISSUE = Pattern.compile("pkapp:action/previousIssue");
    public static final Pattern PATTERN_OPEN_NEXT_ISSUE = Pattern.compile("pkapp:action/nextIssue");
    public static final Pattern PATTERN_OPEN_ISSUE_IN_PAGER = Pattern.compile("pkapp:action/openIssueInPager/([^/?#]+)");

    private ActionUrlPatterns() {
    }
}
