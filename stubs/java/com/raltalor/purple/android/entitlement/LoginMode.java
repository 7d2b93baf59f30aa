/*
 * Stand-in for the sign-in service's login screen (not rebuilt): how the login screen was asked for.
 */
package com.raltalor.purple.android.entitlement;

public enum LoginMode {
    MANUAL_LOGIN
}
