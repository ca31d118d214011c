/*
 * Fetches one page of moderation decisions, builds the query from the optional filters, and parses
 * each returned item through ModerationParsing.
 */
package com.belratia.orbytllm.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ModerationApi.decisions(
    before: Long?,
    flaggedOnly: Boolean,
    sourceId: String?,
): ModDecisionsPage = withContext(Dispatchers.IO) {
    // The query always starts with limit=30, so each filter is appended with &; for example,
    // before=5 with flaggedOnly gives ?limit=30&before=5&flagged=1.
    val qs = buildString {
        append("?limit=30")
        if (before != null) append("&before=$before")
        if (flaggedOnly) append("&flagged=1")
        // sourceId is URL-encoded so that an & or = inside it cannot split the query.
        if (sourceId != null) append("&sourceId=${URLEncoder.encode(sourceId, "UTF-8")}")
    }
    val o = JSONObject(call("GET", "/moderation/decisions$qs"))
    val arr = o.getJSONArray("items")
    val list = ArrayList<ModDecision>(arr.length())
    for (i in 0 until arr.length()) {
        list.add(ModerationParsing.decision(arr.getJSONObject(i))) }
    // If the response has no hasMore field, it counts as no further page.
    ModDecisionsPage(list, o.optBoolean("hasMore", false))
}
