/*
 * Stand-in for the entitlement (login) service: the user is logged out, and the login state changes only when a
 * test calls setLoginState. Verifying the entitlement reports the current state again.
 */
package com.raltalor.purple.android.entitlement

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class EntitlementManager {

    enum class LoginState {
        LOGGED_OUT,
        LOGGED_IN
    }

    inner class Login {
        fun verifyEntitlement(): Completable = Completable.fromAction { loginStates.onNext(loginStates.value!!) }
    }

    private val loginStates = BehaviorSubject.createDefault(LoginState.LOGGED_OUT)

    fun setLoginState(state: LoginState) {
        loginStates.onNext(state)
    }

    fun loginStateChanges(): Observable<LoginState> = loginStates

    fun loginUser(): Login = Login()
}
