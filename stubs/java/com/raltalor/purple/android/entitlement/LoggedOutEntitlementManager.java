/*
 * Stand-in for the entitlement (login) service: the user is logged out and stays so unless a test calls
 * setLoginState. Verifying the entitlement reports the current login state again.
 */
package com.raltalor.purple.android.entitlement;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public final class LoggedOutEntitlementManager implements EntitlementManager {

    private final BehaviorSubject<LoginState> loginStates = BehaviorSubject.createDefault(LoginState.LOGGED_OUT);

    public void setLoginState(LoginState state) {
        loginStates.onNext(state);
    }

    @Override
    public Observable<LoginState> loginStateChanges() {
        return loginStates;
    }

    @Override
    public Login loginUser() {
        return () -> Completable.fromAction(() -> loginStates.onNext(loginStates.getValue()));
    }
}
