package com.belratia.orbytllm.data

import org.json.JSONObject

// Fetches the moderation status from the mod API.
internal suspend fun status(): ModStatus =
    ModerationParsing.status(JSONObject(ModerationApi.call("GET", "/moderation/status")))
