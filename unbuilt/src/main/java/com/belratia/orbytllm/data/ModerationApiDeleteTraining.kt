/*
 * Deletes one training-data entry by id on the IO dispatcher and discards the response body.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ModerationApi.deleteTraining(id: Long) {
    withContext(Dispatchers.IO) {
        call("DELETE", "/moderation/training-data/$id")
    }
}
