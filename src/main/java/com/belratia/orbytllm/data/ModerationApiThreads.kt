/*
 * Fetches moderation threads and parses each element of the response's "threads" array, keeping
 * their order.
 */
package com.belratia.orbytllm.data

import org.json.JSONObject

// Fetches the list of moderation threads.
suspend fun threads(): List<ModThread> {
    val arr = JSONObject(ModerationApi.call("GET", "/moderation/threads"))
        .getJSONArray("threads")
    // An empty array gives an empty list.
    return (0 until arr.length()).map { ModerationParsing.thread(arr.getJSONObject(it)) }
}
