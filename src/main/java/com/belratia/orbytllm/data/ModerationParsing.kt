/*
 * Turns moderation API JSON into model values, with one public function per model and private
 * extension helpers for strings, string lists, evidence, alerts, feedback and ban counts. Every
 * read goes through opt*, has or isNull, so a missing or null key gives a default or null instead
 * of an exception, except decisionsPage, which needs an "items" array of objects. Other nested
 * lists skip entries that are not objects. Decisions and alerts share the
 * same rule, evidence and override helpers.
 */
package com.belratia.orbytllm.data

import org.json.JSONArray
import org.json.JSONObject

object ModerationParsing {

    // Null for a missing, null or empty value.
    private fun JSONObject.str(k: String): String? =
        if (isNull(k)) null else optString(k, "").ifEmpty { null }

    /**
     * Blank entries are dropped here, while str keeps a whitespace-only value; a null array gives
     * an empty list, so optJSONArray results can be passed straight in.
     */
    private fun JSONArray?.strs(): List<String> =
        if (this == null) emptyList()
        else (0 until length()).mapNotNull { optString(it, "").ifBlank { null } }

    /**
     * online defaults to false and state to "unknown"; pendingQuestions stays null when absent or
     * JSON null, so an absent count stays distinct from zero.
     */
    fun status(o: JSONObject): ModStatus = ModStatus(
        online = o.optBoolean("online", false),
        state = o.str("state") ?: "unknown",
        pendingQuestions = if (o.isNull("pendingQuestions") || !o.has("pendingQuestions")) null
            else o.optInt("pendingQuestions"),
        lastSeen = o.str("lastSeen"),
    )

    /**
     * type defaults to "account", and id is null unless it is present and not JSON null.
     */
    fun link(o: JSONObject): ModLink = ModLink(
        type = o.str("type") ?: "account",
        deviceId = o.str("deviceId"),
        label = o.str("label"),
        url = o.str("url"),
        decisionId = if (!o.has("id") || o.isNull("id")) null else o.optLong("id"),
    )

    /**
     * Entries that are not JSON objects are skipped, so the list can be shorter than the array; a
     * missing type becomes "account" and a missing why becomes empty.
     */
    private fun JSONArray?.evidence(): List<ModEvidence> =
        if (this == null) emptyList()
        else (0 until length()).mapNotNull { i ->
            optJSONObject(i)?.let {
                ModEvidence(it.str("type") ?: "account", it.str("id"), it.str("why") ?: "")
            }
        }

    /**
     * Carries the same verdict fields as decision, plus environment, alertId and a decision id;
     * confidence and decisionId stay null when absent, while action defaults to "none" and deviceId
     * to empty.
     */
    private fun JSONObject.alert(): ModAlert = ModAlert(
        action = str("action") ?: "none",
        confidence = if (!has("confidence") || isNull("confidence")) null else optDouble("confidence"),
        minorConcern = optBoolean("minorConcern", false),
        deviceId = str("deviceId") ?: "",
        summary = str("summary") ?: "",
        rules = optJSONArray("rules").strs(),
        evidence = optJSONArray("evidence").evidence(),
        counterEvidence = optJSONArray("counterEvidence").strs(),
        overrides = optJSONArray("overrides").strs(),
        itemId = str("itemId"),
        kind = str("kind"),
        decisionId = if (!has("decision") || isNull("decision")) null else optLong("decision"),
        environment = str("environment"),
        alertId = str("alertId"),
    )

    private fun JSONObject.feedback(): ModFeedback = ModFeedback(
        suggestedAction = str("suggestedAction") ?: "none",
        reason = str("reason") ?: "",
        updatedAt = str("updatedAt"),
    )

    private fun JSONObject.nameBanCounts(): ModNameBanCounts = ModNameBanCounts(
        accounts = optInt("accounts", 0),
        toBan = optInt("toBan", 0),
        alreadyBanned = optInt("alreadyBanned", 0),
        admins = optInt("admins", 0),
        legalHold = optInt("legalHold", 0),
    )

    /**
     * The name comes from the nested ban object and is empty if that object is missing; counts is
     * null when there is no counts object.
     */
    fun nameBanResult(o: JSONObject): ModNameBanResult = ModNameBanResult(
        name = o.optJSONObject("ban")?.str("name") ?: "",
        alreadyBanned = o.optBoolean("alreadyBanned", false),
        counts = o.optJSONObject("counts")?.nameBanCounts(),
    )

    fun openers(o: JSONObject): ModOpeners {
        // A missing openers array is replaced with an empty one, so the loop runs zero times and
        // openers comes back empty.
        val arr = o.optJSONArray("openers") ?: JSONArray()
        // Non-object entries return null from the lambda and are dropped; text can still be null
        // when it is missing or empty.
        val openers = (0 until arr.length()).mapNotNull { i ->
            val opener = arr.optJSONObject(i) ?: return@mapNotNull null
            ModOpener(
                text = opener.str("text"),
                uses = opener.optInt("uses", 0),
                otherSenders = opener.optInt("otherSenders", 0),
                status = opener.str("status"),
                firstAt = opener.str("firstAt"),
                lastAt = opener.str("lastAt"),
            )
        }
        // distinctOpeners is read from the response, not counted from the parsed list, so it can
        // differ from openers.size.
        return ModOpeners(
            distinctOpeners = o.optInt("distinctOpeners", 0),
            textCaptured = o.optBoolean("textCaptured", false),
            openers = openers,
        )
    }

    /**
     * id reads as 0 when missing, and confidence is null rather than 0 when absent; feedback is
     * null unless a feedback object is present.
     */
    fun decision(o: JSONObject): ModDecision = ModDecision(
        id = o.optLong("id"),
        sourceId = o.str("sourceId"),
        deviceId = o.str("deviceId") ?: "",
        displayName = o.str("displayName"),
        accountExists = o.optBoolean("accountExists", false),
        accountBanned = o.optBoolean("accountBanned", false),
        accountShadowBanned = o.optBoolean("accountShadowBanned", false),
        action = o.str("action") ?: "none",
        confidence = if (!o.has("confidence") || o.isNull("confidence")) null else o.optDouble("confidence"),
        minorConcern = o.optBoolean("minorConcern", false),
        summary = o.str("summary") ?: "",
        rules = o.optJSONArray("rules").strs(),
        evidence = o.optJSONArray("evidence").evidence(),
        counterEvidence = o.optJSONArray("counterEvidence").strs(),
        overrides = o.optJSONArray("overrides").strs(),
        itemId = o.str("itemId"),
        kind = o.str("kind"),
        reviewedAt = o.str("reviewedAt"),
        feedback = o.optJSONObject("feedback")?.feedback(),
    )

    /**
     * role defaults to "assistant" and status to "answered"; links drops non-object entries and is
     * empty when the array is missing.
     */
    fun message(o: JSONObject): ModMessage = ModMessage(
        id = o.optLong("id"),
        threadId = if (!o.has("threadId") || o.isNull("threadId")) null else o.optLong("threadId"),
        role = o.str("role") ?: "assistant",
        text = o.str("text") ?: "",
        status = o.str("status") ?: "answered",
        links = o.optJSONArray("links")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { l -> link(l) } }
        } ?: emptyList(),
        alert = o.optJSONObject("alert")?.alert(),
        read = o.optBoolean("read", false),
        createdAt = o.str("createdAt"),
    )

    /**
     * platform is null when absent; appVersionCode is read as text, so a numeric value comes back
     * as its string form.
     */
    fun searchAccount(o: JSONObject): ModSearchAccount = ModSearchAccount(
        deviceId = o.str("deviceId"),
        displayName = o.str("displayName"),
        banned = o.optBoolean("banned", false),
        shadowBanned = o.optBoolean("shadowBanned", false),
        preserved = o.optBoolean("preserved", false),
        platform = if (!o.has("platform") || o.isNull("platform")) null else o.optInt("platform"),
        appVersionCode = o.str("appVersionCode"),
        updatedAt = o.str("updatedAt"),
    )

    /**
     * Only whether mediaUrl is non-empty is kept, as hasMedia, and the URL itself is not stored.
     */
    fun searchPost(o: JSONObject): ModSearchPost = ModSearchPost(
        id = o.optLong("id"),
        parentPostId = if (!o.has("parentPostId") || o.isNull("parentPostId")) null else o.optLong("parentPostId"),
        displayName = o.str("displayName"),
        deviceId = o.str("deviceId"),
        message = o.str("message") ?: "",
        hasMedia = o.str("mediaUrl") != null,
        removed = o.optBoolean("removed", false),
        isAfterDark = o.optBoolean("isAfterDark", false),
        createdAt = o.str("createdAt"),
    )

    /**
     * updatedAt falls back to createdAt when updatedAt is missing or empty; accounts without a
     * deviceId are dropped.
     */
    fun searchThread(o: JSONObject): ModSearchThread = ModSearchThread(
        id = o.optLong("id"),
        postId = if (!o.has("postId") || o.isNull("postId")) null else o.optLong("postId"),
        posterDisplayName = o.str("posterDisplayName"),
        replyDisplayName = o.str("replyDisplayName"),
        updatedAt = o.str("updatedAt") ?: o.str("createdAt"),
        accounts = o.optJSONArray("accounts")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { a ->
                    a.str("deviceId")?.let { deviceId -> ModSearchThreadAccount(deviceId, a.str("displayName")) }
                }
            }
        } ?: emptyList(),
        associatedPost = o.optJSONObject("associatedPost")?.let(::searchPost),
    )

    /**
     * A missing status reads as "running" and a missing id as empty, and the counters default to
     * 0.
     */
    fun trainingJob(o: JSONObject): ModTrainingJob = ModTrainingJob(
        id = o.str("id") ?: "",
        status = o.str("status") ?: "running",
        total = o.optInt("total", 0),
        processed = o.optInt("processed", 0),
        created = o.optInt("created", 0),
        skipped = o.optInt("skipped", 0),
        error = o.str("error"),
        requestedAt = o.str("requestedAt"),
        updatedAt = o.str("updatedAt"),
    )

    /**
     * These labels belong to the row and are separate from the page-level labels that trainingPage
     * reads as labels.
     */
    fun trainingRow(o: JSONObject): ModTrainingRow = ModTrainingRow(
        id = o.optLong("id"),
        message = o.str("message") ?: "",
        labels = o.optJSONArray("labels").strs(),
        source = o.str("source"),
        createdAt = o.str("createdAt"),
    )

    /**
     * Paging falls back to a single page: three row objects and no paging keys give page 1,
     * totalPages 1 and total 3, because total defaults to rows.size.
     */
    fun trainingPage(o: JSONObject): ModTrainingPage {
        val rows = o.optJSONArray("rows")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::trainingRow) }
        } ?: emptyList()
        return ModTrainingPage(
            rows = rows,
            labels = o.optJSONArray("labels").strs(),
            page = o.optInt("page", 1),
            totalPages = o.optInt("totalPages", 1),
            total = o.optInt("total", rows.size),
        )
    }

    /**
     * key names the array and item converts each object; entries that are not objects, or for
     * which item returns null, are dropped, and total defaults to the kept count, so two kept of
     * three gives total 2.
     */
    fun <T> searchPage(
        o: JSONObject,
        key: String,
        item: (JSONObject) -> T?,
    ): ModSearchPage<T> {
        val items = o.optJSONArray(key)?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(item) }
        } ?: emptyList()
        return ModSearchPage(
            items = items,
            page = o.optInt("page", 1),
            totalPages = o.optInt("totalPages", 1),
            total = o.optInt("total", items.size),
        )
    }

    /**
     * One page of the decisions feed; if the response has no hasMore field, it counts as no further
     * page.
     */
    fun decisionsPage(o: JSONObject): ModDecisionsPage {
        val arr = o.getJSONArray("items")
        val list = ArrayList<ModDecision>(arr.length())
        for (i in 0 until arr.length()) {
            list.add(decision(arr.getJSONObject(i))) }
        return ModDecisionsPage(list, o.optBoolean("hasMore", false))
    }

    /**
     * lastMessage is parsed with message and is null when there is no lastMessage object.
     */
    fun thread(o: JSONObject): ModThread = ModThread(
        id = o.optLong("id"),
        title = o.str("title"),
        updatedAt = o.str("updatedAt"),
        lastMessage = o.optJSONObject("lastMessage")?.let(::message),
        pending = o.optBoolean("pending", false),
    )
}
