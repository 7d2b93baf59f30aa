/*
 * Exception with a fixed message for when no internet connection is available.
 */
package com.raltalor.purple.android.commons.network

class OfflineException : Exception("No internet connection available")
