package com.belratia.orbytllm.data

import org.json.JSONObject

// Searches threads by their first and second party, one page at a time.
internal suspend fun searchThreads(
    first: String, second: String, page: Int
): ModSearchPage<ModSearchThread> =
    ModerationParsing.searchPage(
            JSONObject(ModerationApi.call("GET",
                "/moderation/search/threads?first=${ModerationApi.enc(first)}" +
                        "&second=${ModerationApi.enc(second)}&page=$page")),
            "threads", ModerationParsing::searchThread)
