/*
 * Fetches one page of training-data rows on the IO dispatcher, picking the source query value from
 * aiOnly, and parses the body with ModerationParsing.trainingPage.
 */
package com.belratia.orbytllm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// One page of training-data rows, either AI-sourced only or all of them.
internal suspend fun ModerationApi.trainingRows(aiOnly: Boolean, page: Int): ModTrainingPage =
    withContext(Dispatchers.IO) {
        val src = if (aiOnly) "qwen" else "all"
        val raw = call("GET", "/moderation/training-data?source=$src&page=$page")
        ModerationParsing.trainingPage(JSONObject(raw))
    }
