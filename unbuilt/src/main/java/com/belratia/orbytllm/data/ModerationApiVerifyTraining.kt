/*
 * Posts an empty JSON object to the verify endpoint on the IO dispatcher and discards the
 * response.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Marks a training-data row as verified.
internal suspend fun ModerationApi.verifyTraining(id: Long): Unit =
    withContext(Dispatchers.IO) {
        call("POST", "/moderation/training-data/$id/verify", "{}")
    }
