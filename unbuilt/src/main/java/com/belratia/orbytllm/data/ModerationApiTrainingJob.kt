package com.belratia.orbytllm.data

import org.json.JSONObject

// Fetches the training job. Null when the response has no "job" object
// ([optJSONObject] returns null for an absent or JSON-null value).
internal suspend fun trainingJob(): ModTrainingJob? =
    JSONObject(ModerationApi.call("GET", "/moderation/training/job"))
        .optJSONObject("job")?.let(ModerationParsing::trainingJob)
