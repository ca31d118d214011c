/*
 * Sends feedback on a decision, a suggested action and a reason, by PUT, and returns the updated
 * decision parsed from the response's item object.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ModerationApi.flag(
    suggestedAction: String,
    reason: String,
    decisionId: Long,
): ModDecision = withContext(Dispatchers.IO) {
    // JSONObject escapes any quotes or newlines in the free-text reason.
    val body = JSONObject().put("suggestedAction", suggestedAction)
        .put("reason", reason)
        .toString()
    ModerationParsing.decision(
        JSONObject(call("PUT", "/moderation/decisions/$decisionId/feedback", body))
            .getJSONObject("item"))
}
