package com.belratia.orbytllm.data

import org.json.JSONObject

// Searches posts by text, one page at a time.
internal suspend fun searchPostsByText(text: String, page: Int): ModSearchPage<ModSearchPost> =
    ModerationParsing.searchPage(
            JSONObject(ModerationApi.call("GET",
                "/moderation/search/posts-by-text?text=${ModerationApi.enc(text)}&page=$page")),
            "posts", ModerationParsing::searchPost)
