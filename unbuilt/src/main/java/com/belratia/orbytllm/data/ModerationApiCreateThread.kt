/*
 * Creates a moderation thread by POSTing an empty JSON object and returns the response's numeric
 * id, throwing if it is absent.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ModerationApi.createThread(): Long = withContext(Dispatchers.IO) {
    JSONObject(call("POST", "/moderation/threads", "{}")).getLong("id")
}
