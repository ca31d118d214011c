/*
 * Deletes a moderation thread by id and returns the response's ok flag, or false when that field
 * is absent.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ModerationApi.deleteThread(id: Long): Boolean = withContext(Dispatchers.IO) {
    JSONObject(call("DELETE", "/moderation/threads/$id")).optBoolean("ok", false)
}
