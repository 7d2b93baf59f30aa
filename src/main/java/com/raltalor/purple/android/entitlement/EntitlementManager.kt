/*
 * Contract for login: observers follow LoginState changes, and loginUser returns a Login whose
 * verifyEntitlement either completes or fails.
 */
package com.raltalor.purple.android.entitlement

import io.reactivex.Completable
import io.reactivex.Observable

interface EntitlementManager {
    fun loginStateChanges(): Observable<LoginState>

    fun loginUser(): Login

    enum class LoginState {
        LOGGED_OUT,
        LOGGED_IN
    }

    fun interface Login {
        fun verifyEntitlement(): Completable
    }
}
