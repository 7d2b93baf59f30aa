/*
 * Lazily formats the result of onlineAppConfig's network fetch into a log line.
 */
package com.raltalor.purple.android.status

internal class OnlineConfigResultLog(private val response: AppGuardResponse) : Function0<String> {
    override fun invoke(): String {
        return "onlineAppConfig -> online -> $response"
    }
}
