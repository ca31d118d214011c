/*
 * Starts training-data generation and returns the job reported by the server, parsed by
 * ModerationParsing.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 409 is accepted so a job that is already running is returned instead of failing.
internal suspend fun ModerationApi.generateTraining(): ModTrainingJob = withContext(Dispatchers.IO) {
    // Both success and 409 responses must contain a job object; getJSONObject throws if it is
    // missing.
    ModerationParsing.trainingJob(
        JSONObject(call("POST", "/moderation/training/generate", "{}", setOf(409)))
            .getJSONObject("job"))
}
