/*
 * Stand-in for the account service: there is no account, so it never changes.
 */
package com.raltalor.purple.android.account;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

public final class NoAccountService implements AccountService {

    @Override
    public Flow<Object> accountChanges() {
        return FlowKt.emptyFlow();
    }
}
