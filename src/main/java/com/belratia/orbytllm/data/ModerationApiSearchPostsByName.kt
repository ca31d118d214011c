package com.belratia.orbytllm.data

import org.json.JSONObject

// Searches posts by display name, one page at a time.
internal suspend fun searchPostsByName(displayName: String, page: Int): ModSearchPage<ModSearchPost> =
    ModerationParsing.searchPage(
            JSONObject(ModerationApi.call("GET",
                "/moderation/search/posts?displayName=${ModerationApi.enc(displayName)}&page=$page")),
            "posts", ModerationParsing::searchPost)
