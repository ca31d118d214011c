/*
 * Marks one alert as read by POSTing an empty JSON body and ignores whatever the server returns.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ModerationApi.markRead(alertId: Long) {
    withContext(Dispatchers.IO) {
        call("POST", "/moderation/alerts/$alertId/read", "{}")
    }
}
