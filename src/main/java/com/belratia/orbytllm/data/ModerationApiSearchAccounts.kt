package com.belratia.orbytllm.data

import org.json.JSONObject

// Searches accounts by deviceId and returns the items of the result page.
internal suspend fun searchAccounts(prefix: String): List<ModSearchAccount> =
    ModerationParsing.searchPage(
            JSONObject(ModerationApi.call("GET",
                "/moderation/search/accounts?deviceId=${ModerationApi.enc(prefix)}")),
            "accounts", ModerationParsing::searchAccount).items
