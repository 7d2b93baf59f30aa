/*
 * Stand-in for the entitlement (login) service: the user is logged out and stays so.
 */
package com.raltalor.purple.android.entitlement;

import io.reactivex.Observable;

public final class LoggedOutEntitlementManager implements EntitlementManager {

    @Override
    public Observable<LoginState> loginStateChanges() {
        return Observable.just(LoginState.LOGGED_OUT);
    }
}
