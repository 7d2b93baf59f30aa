/*
 * Stand-in for the account service: there is no account, and it changes only when a test calls changeAccount.
 */
package com.raltalor.purple.android.account;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class NoAccountService implements AccountService {

    private final MutableSharedFlow<Object> accounts = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.SUSPEND);

    public void changeAccount(Object account) {
        accounts.tryEmit(account);
    }

    @Override
    public Flow<Object> accountChanges() {
        return accounts;
    }
}
