/*
 * Account source that reports each change as an untyped Flow element.
 */
package com.raltalor.purple.android.account

import kotlinx.coroutines.flow.Flow

interface AccountService {
    fun accountChanges(): Flow<Any>
}
