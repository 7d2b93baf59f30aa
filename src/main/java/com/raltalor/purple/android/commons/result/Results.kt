/*
 * Unwraps a Result, returning its value or throwing its error.
 */
package com.raltalor.purple.android.commons.result

import com.github.michaelbull.result.Result
import com.github.michaelbull.result.getOrThrow

fun <V, E : Throwable> Result<V, E>.convert(): V = getOrThrow()
