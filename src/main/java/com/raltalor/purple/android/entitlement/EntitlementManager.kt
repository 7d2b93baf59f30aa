package com.raltalor.purple.android.entitlement

import io.reactivex.Observable

interface EntitlementManager {
    fun loginStateChanges(): Observable<LoginState>

    enum class LoginState {
        LOGGED_OUT,
        LOGGED_IN
    }
}
