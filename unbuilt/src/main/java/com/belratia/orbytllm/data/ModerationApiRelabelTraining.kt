/*
 * Sends the new labels for one training row as a PUT and parses the row the server returns.
 */
package com.belratia.orbytllm.data

import org.json.JSONArray
import org.json.JSONObject

// Replaces the labels of training row [id] and returns the updated row.
internal suspend fun relabelTraining(labels: List<String>, id: Long): ModTrainingRow {
    val body = JSONObject().put("labels", JSONArray(labels)).toString()
    // getJSONObject throws if the response has no "row" object.
    val j = JSONObject(ModerationApi.call("PUT", "/moderation/training-data/$id", body))
        .getJSONObject("row")
    return ModerationParsing.trainingRow(j)
}
