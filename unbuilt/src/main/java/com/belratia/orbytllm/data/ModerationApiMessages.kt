/*
 * Loads the messages of a moderation thread that come after the given cursor and parses each one
 * into a ModMessage.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ModerationApi.messages(threadId: Long, after: Long): List<ModMessage> = withContext(Dispatchers.IO) {
    val arr = JSONObject(call("GET", "/moderation/threads/$threadId/messages?after=$after"))
        .getJSONArray("messages")
    // The list is presized to the array length and keeps the server's order.
    val list = ArrayList<ModMessage>(arr.length())
    for (i in 0 until arr.length()) {
        list.add(ModerationParsing.message(arr.getJSONObject(i))) }
    list
}
