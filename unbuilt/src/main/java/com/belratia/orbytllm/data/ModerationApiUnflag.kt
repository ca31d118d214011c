/*
 * Deletes a decision's feedback on the IO dispatcher and parses the decision from the response's
 * item object; a missing item makes getJSONObject throw JSONException.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Removes the feedback on a decision and returns the updated decision.
internal suspend fun ModerationApi.unflag(decisionId: Long): ModDecision =
    withContext(Dispatchers.IO) {
        val raw = call("DELETE", "/moderation/decisions/$decisionId/feedback")
        ModerationParsing.decision(JSONObject(raw).getJSONObject("item"))
    }
