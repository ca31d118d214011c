/*
 * Fetches the openers for the account identified by a device id and passes the whole response
 * object to ModerationParsing.
 */
package com.belratia.orbytllm.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ModerationApi.openers(deviceId: String): ModOpeners = withContext(Dispatchers.IO) {
    // The device id is URL-encoded because it forms a path segment; URLEncoder writes spaces as +.
    ModerationParsing.openers(
        JSONObject(call("GET", "/moderation/accounts/${URLEncoder.encode(deviceId, "UTF-8")}/openers")))
}
