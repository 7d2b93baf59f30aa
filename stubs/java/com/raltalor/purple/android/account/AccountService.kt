/*
 * Stand-in for the account service: there is no account (logged out), and it changes only when a test calls
 * changeAccount.
 */
package com.raltalor.purple.android.account

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class AccountService {

    private val accounts = MutableSharedFlow<String>(extraBufferCapacity = 1)

    fun changeAccount(accountId: String) {
        accounts.tryEmit(accountId)
    }

    fun accountChanges(): Flow<String> = accounts
}
