/*
 * Marks every moderation alert as read by POSTing an empty JSON body and ignores the response.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ModerationApi.markAllRead() {
    withContext(Dispatchers.IO) {
        call("POST", "/moderation/alerts/read-all", "{}")
    }
}
