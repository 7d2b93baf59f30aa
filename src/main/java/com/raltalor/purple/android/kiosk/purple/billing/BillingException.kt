/*
 * An exception carrying a FailureReason whose name is also its message.
 */
package com.raltalor.purple.android.kiosk.purple.billing

class BillingException(val reason: FailureReason) : Exception(reason.name)
