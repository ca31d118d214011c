/*
 * Wraps a JSON-over-HTTPS moderation service as suspend functions that each build a path and
 * query, send it through the shared private call on the IO dispatcher, and turn the reply into
 * model objects, mostly via ModerationParsing. The bearer key lives in a volatile field that call
 * reads on every request, so loadKey or saveKey must run first or every request fails with
 * Unauthorized before touching the network. Failures surface as exceptions, never as null or false
 * results: Unauthorized for a missing or rejected key, IOException for other HTTP errors, and
 * JSONException when a required field is absent.
 */
package com.belratia.orbytllm.data

import android.content.Context
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Client for the moderation endpoints. The moderation key is kept in its own
// SharedPreferences file.
object ModerationApi {
    private const val PREFS = "orbyt_moderation"
    private const val KEY_KEY = "moderation_key"
    /**
     * Trailing slashes are trimmed because every path below starts with one, so joining them never
     * yields a double slash.
     */
    private val apiBase = "https://moderation.example/api".trimEnd('/')
    private val jsonMedia = "application/json".toMediaType()

    /**
     * Volatile so a key written by saveKey on one thread is seen by call running on IO dispatcher
     * threads.
     */
    @Volatile private var key: String? = null

    /**
     * Thrown both when no key is held and when the server answers 401, so callers can handle both
     * cases the same way.
     */
    class Unauthorized : IOException("The moderation key was rejected")

    // One client for every request: it owns a connection pool and dispatcher threads,
    // so it is built once instead of per call.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Reads preferences only while the cache is null; once a key is cached it is returned without
     * rereading, and if none is stored the cache stays null and the next call reads again.
     */
    fun loadKey(context: Context): String? {
        if (key == null) {
            key = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_KEY, null)
        }
        return key
    }

    fun saveKey(context: Context, value: String?) {
        // Blank input is normalised to null, so saving "  " clears the stored key, while " abc "
        // is stored as "abc".
        val clean = value?.trim()?.takeIf { it.isNotEmpty() }
        key = clean
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().also { if (clean == null) it.remove(KEY_KEY) else it.putString(KEY_KEY, clean) }
            .apply()
    }

    /**
     * Checks only the in-memory cache, so it reports false until loadKey or saveKey has filled it.
     */
    fun hasKey(): Boolean = !key.isNullOrBlank()

    fun currentKey(): String? = key

    // ---- status ---------------------------------------------------------------------

    // Fetches the moderation status from the mod API.
    suspend fun status(): ModStatus = withContext(Dispatchers.IO) {
        ModerationParsing.status(JSONObject(call("GET", "/moderation/status")))
    }

    // ---- threads + ask --------------------------------------------------------------

    // Fetches the list of moderation threads.
    suspend fun threads(): List<ModThread> = withContext(Dispatchers.IO) {
        val arr = JSONObject(call("GET", "/moderation/threads"))
            .getJSONArray("threads")
        // An empty array gives an empty list.
        (0 until arr.length()).map { ModerationParsing.thread(arr.getJSONObject(it)) }
    }

    suspend fun createThread(): Long = withContext(Dispatchers.IO) {
        // optLong yields 0 when the reply has no id.
        JSONObject(call("POST", "/moderation/threads", "{}")).getJSONObject("thread").optLong("id")
    }

    suspend fun deleteThread(id: Long): Boolean = withContext(Dispatchers.IO) {
        // The reply is discarded; true is returned only after a successful call, since any failure
        // throws instead of returning false.
        call("DELETE", "/moderation/threads/$id")
        true
    }

    suspend fun messages(threadId: Long, after: Long = 0): List<ModMessage> =
        withContext(Dispatchers.IO) {
            // Incremental poll: `?after=<id>` asks only for messages newer than that id.
            val path = "/moderation/threads/$threadId/messages" +
                if (after > 0) "?after=$after" else ""
            // An after of zero or less omits the query, so the full message list is fetched.
            val arr = JSONObject(call("GET", path)).getJSONArray("messages")
            (0 until arr.length()).map { ModerationParsing.message(arr.getJSONObject(it)) }
        }

    suspend fun ask(threadId: Long, text: String): ModMessage = withContext(Dispatchers.IO) {
        ModerationParsing.message(
            JSONObject(
                call(
                    "POST", "/moderation/threads/$threadId/messages",
                    JSONObject().put("text", text).toString(),
                ),
            ).getJSONObject("message"),
        )
    }

    // ---- alerts ---------------------------------------------------------------------

    suspend fun alerts(before: Long? = null): ModAlertsPage = withContext(Dispatchers.IO) {
        // The cursor starts with "&" because limit already opened the query, e.g. before=123 gives
        // "/moderation/alerts?limit=50&before=123".
        val cursor = before?.let { "&before=$it" } ?: ""
        val j = JSONObject(call("GET", "/moderation/alerts?limit=50$cursor"))
        val arr = j.getJSONArray("alerts")
        ModAlertsPage(
            alerts = (0 until arr.length()).map { ModerationParsing.message(arr.getJSONObject(it)) },
            unread = j.optInt("unread"),
            hasMore = j.optBoolean("hasMore"),
        )
    }

    suspend fun markRead(alertId: Long) {
        withContext(Dispatchers.IO) {
            // Sends {"ids":[alertId]}; markAllRead hits the same endpoint with {"all":true}
            // instead.
            call("POST", "/moderation/alerts/mark-read", JSONObject().put("ids", JSONArray().put(alertId)).toString())
        }
    }

    suspend fun markAllRead() {
        withContext(Dispatchers.IO) {
            call("POST", "/moderation/alerts/mark-read", JSONObject().put("all", true).toString())
        }
    }

    // ---- decisions feed + name lists ------------------------------------------------

    suspend fun decisions(
        before: Long? = null,
        flaggedOnly: Boolean = false,
        sourceId: String? = null,
    ): ModDecisionsPage = withContext(Dispatchers.IO) {
        // Filters are appended only when set; for example flaggedOnly=true and sourceId=" a b"
        // give "/moderation/decisions-feed?limit=50&flagged=1&source_id=a+b".
        val q = buildString {
            append("/moderation/decisions-feed?limit=50")
            if (before != null) append("&before=").append(before)
            if (flaggedOnly) append("&flagged=1")
            if (!sourceId.isNullOrBlank()) append("&source_id=").append(enc(sourceId))
        }
        ModerationParsing.decisionsPage(JSONObject(call("GET", q)))
    }

    suspend fun openers(deviceId: String): ModOpeners = withContext(Dispatchers.IO) {
        // The device id is URL-encoded because it forms a path segment; URLEncoder writes spaces as +.
        ModerationParsing.openers(
            JSONObject(call("GET", "/moderation/accounts/${URLEncoder.encode(deviceId, "UTF-8")}/openers")))
    }

    suspend fun flag(decisionId: Long, suggestedAction: String, reason: String): ModDecision =
        withContext(Dispatchers.IO) {
            ModerationParsing.decision(
                JSONObject(
                    call(
                        "POST", "/moderation/decisions-feed/$decisionId/flag",
                        JSONObject().put("suggested_action", suggestedAction).put("reason", reason).toString(),
                    ),
                ).getJSONObject("decision"),
            )
        }

    suspend fun unflag(decisionId: Long): ModDecision = withContext(Dispatchers.IO) {
        // No body is passed, so call sends "{}" for this POST.
        ModerationParsing.decision(
            JSONObject(call("POST", "/moderation/decisions-feed/$decisionId/unflag")).getJSONObject("decision"),
        )
    }

    // Adds a trimmed name to the banned-names list and returns the parsed outcome.
    suspend fun banName(name: String): ModNameBanResult = withContext(Dispatchers.IO) {
        ModerationParsing.nameBanResult(
            JSONObject(
                call(
                    "POST", "/moderation/banned-names",
                    JSONObject().put("name", name.trim()).toString(),
                ),
            ),
        )
    }

    // ---- training -------------------------------------------------------------------

    suspend fun generateTraining(): ModTrainingJob = withContext(Dispatchers.IO) {
        // Both this and trainingJob parse the reply with ModerationParsing.trainingJob, so they return the
        // same job shape.
        ModerationParsing.trainingJob(JSONObject(call("POST", "/moderation/training/generate")))
    }

    suspend fun trainingJob(): ModTrainingJob = withContext(Dispatchers.IO) {
        ModerationParsing.trainingJob(JSONObject(call("GET", "/moderation/training/job")))
    }

    suspend fun trainingRows(aiOnly: Boolean, page: Int = 1): ModTrainingPage = withContext(Dispatchers.IO) {
        // With aiOnly=true and page=2 the query becomes "limit=20&page=2&ai_only=1".
        val ai = if (aiOnly) "&ai_only=1" else ""
        ModerationParsing.trainingPage(
            JSONObject(call("GET", "/moderation/training/rows?limit=20&page=$page$ai")),
        )
    }

    suspend fun relabelTraining(id: Long, labels: List<String>): ModTrainingRow = withContext(Dispatchers.IO) {
        // Labels are copied in order, and the patch always marks the row human-verified; the whole
        // reply object, not a nested field, is parsed as the row.
        val arr = JSONArray().also { a -> labels.forEach { a.put(it) } }
        ModerationParsing.trainingRow(
            JSONObject(
                call(
                    "PATCH", "/moderation/training/rows/$id",
                    JSONObject().put("labels", arr).put("human_verified", true).toString(),
                ),
            ),
        )
    }

    suspend fun verifyTraining(id: Long) {
        withContext(Dispatchers.IO) {
            call("POST", "/moderation/training/rows/$id/verify")
        }
    }

    suspend fun deleteTraining(id: Long) {
        withContext(Dispatchers.IO) {
            call("DELETE", "/moderation/training/rows/$id")
        }
    }

    // ---- search ---------------------------------------------------------------------

    // Searches accounts by deviceId and returns the items of the result page.
    suspend fun searchAccounts(prefix: String): List<ModSearchAccount> = withContext(Dispatchers.IO) {
        ModerationParsing.searchPage(
            JSONObject(call("GET",
                "/moderation/search/accounts?deviceId=${enc(prefix)}")),
            "accounts", ModerationParsing::searchAccount).items
    }

    // Searches posts by display name, one page at a time.
    suspend fun searchPostsByName(displayName: String, page: Int = 1): ModSearchPage<ModSearchPost> =
        withContext(Dispatchers.IO) {
            ModerationParsing.searchPage(
                JSONObject(call("GET",
                    "/moderation/search/posts?displayName=${enc(displayName)}&page=$page")),
                "posts", ModerationParsing::searchPost)
        }

    // Searches posts by text, one page at a time.
    suspend fun searchPostsByText(text: String, page: Int = 1): ModSearchPage<ModSearchPost> =
        withContext(Dispatchers.IO) {
            ModerationParsing.searchPage(
                JSONObject(call("GET",
                    "/moderation/search/posts-by-text?text=${enc(text)}&page=$page")),
                "posts", ModerationParsing::searchPost)
        }

    // Searches threads by their first and second party, one page at a time.
    suspend fun searchThreads(
        first: String, second: String, page: Int = 1,
    ): ModSearchPage<ModSearchThread> = withContext(Dispatchers.IO) {
        ModerationParsing.searchPage(
            JSONObject(call("GET",
                "/moderation/search/threads?first=${enc(first)}" +
                        "&second=${enc(second)}&page=$page")),
            "threads", ModerationParsing::searchThread)
    }

    /**
     * Trims, then form-encodes in UTF-8, so spaces become "+", e.g. "a b&c" becomes "a+b%26c".
     */
    private fun enc(value: String): String = URLEncoder.encode(value.trim(), "UTF-8")

    // ---- transport --------------------------------------------------------------------

    private fun call(method: String, path: String, body: String? = null, accept: Set<Int> = emptySet()): String {
        // With no key cached the request is never built or sent.
        val token = key ?: throw Unauthorized()
        val builder = Request.Builder()
            .url("$apiBase$path")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        // GET and DELETE carry no body; every other method gets the given body or "{}" as JSON,
        // because OkHttp rejects POST or PATCH without a body.
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            else -> builder.method(method, (body ?: "{}").toRequestBody(jsonMedia))
        }
        // execute blocks the calling thread, which is why each public function wraps its call in
        // Dispatchers.IO; use closes the response on every exit path.
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // 401 is checked before accept, so a caller cannot list it as an accepted code.
            if (resp.code == 401) throw Unauthorized()
            // Codes in accept return the body as if they had succeeded.
            if (resp.isSuccessful || resp.code in accept) return text
            // The message prefers a non-blank "error" field from a JSON body; otherwise, such as
            // for a non-JSON 500 page, it falls back to "HTTP 500: " plus the first 200 characters
            // of the body.
            val message = runCatching { JSONObject(text).optString("error", "") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}: ${text.take(200)}"
            throw IOException(message)
        }
    }
}
