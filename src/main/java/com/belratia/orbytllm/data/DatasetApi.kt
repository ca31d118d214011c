/*
 * Wraps the chat host's dataset, chat and device endpoints as suspend functions that return parsed
 * models. Every public call switches to the IO dispatcher and goes through the private call helper,
 * which sends the request synchronously and returns the raw body text; failures surface as
 * IOException with the server's error text.
 */
package com.belratia.orbytllm.data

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

/**
 * Client for the chat host: the model chat and its ratings, the datasets and their records,
 * personas and authored conversations, the chat-example corpus, and push device registration.
 */
object DatasetApi {
    private val apiBase = "https://chat-host.example/api".trimEnd('/')
    private val jsonMedia = "application/json".toMediaType()
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun call(method: String, path: String, body: String? = null): String {
        val builder = Request.Builder()
            .url("$apiBase$path")
            .header("Accept", "application/json")
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            else -> builder.method(method, (body ?: "{}").toRequestBody(jsonMedia))
        }
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { JSONObject(text).optString("error", "") }.getOrNull()
                throw IOException(msg?.ifBlank { null } ?: "HTTP ${resp.code}: ${text.take(200)}")
            }
            return text
        }
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun str(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k, "").ifEmpty { null }

    private fun counts(o: JSONObject?): Map<String, Int> =
        o?.keys()?.asSequence()?.associateWith { o.optInt(it) } ?: emptyMap()

    private fun <T> list(a: JSONArray?, item: (JSONObject) -> T): List<T> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(item) }

    // ---- chat -----------------------------------------------------------------------

    suspend fun chatStatus(): ChatStatus = withContext(Dispatchers.IO) {
        val o = JSONObject(call("GET", "/chat/status"))
        ChatStatus(
            online = o.optBoolean("online", false),
            persona = str(o, "persona"),
            personaName = str(o, "personaName"),
            bots = list(o.optJSONArray("bots")) {
                BotChoice(it.getString("id"), str(it, "label") ?: it.getString("id"), it.optBoolean("available", true), str(it, "detail"))
            },
        )
    }

    suspend fun sendChatMessage(
        text: String,
        conversationId: String?,
        context: String?,
        token: String? = null,
        bot: String = BOT_BASE,
    ): ChatReply = withContext(Dispatchers.IO) {
        val body = JSONObject().put("text", text).put("conversationId", conversationId)
            .put("token", token).put("bot", bot)
        if (context != null) body.put("context", JSONArray(context))
        val o = JSONObject(call("POST", "/chat/messages", body.toString()))
        ChatReply(o.getString("conversationId"), o.optInt("turnId"), o.optString("status", "failed"),
            str(o, "reply"), str(o, "error"))
    }

    suspend fun submitChatFeedback(
        turnId: Int, userMessage: String, botReply: String, context: String, rating: Int,
        why: String, correction: String, mood: String, reject: Boolean, scope: String, persona: String?,
    ): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().put("turnId", turnId).put("userMessage", userMessage).put("botReply", botReply)
            .put("context", JSONArray(context)).put("rating", rating).put("why", why).put("correction", correction)
            .put("mood", mood).put("reject", reject).put("scope", scope).put("persona", persona)
        JSONObject(call("POST", "/chat/feedback", body.toString())).optBoolean("ok", false)
    }

    /** Registers this install's push [token] with its [label] and the agent sources it muted. */
    suspend fun registerDevice(token: String, label: String, muted: Set<String>) {
        withContext(Dispatchers.IO) {
            call("POST", "/devices", JSONObject().put("token", token).put("label", label)
                .put("muted", JSONArray(muted.sorted())).toString())
        }
    }

    // ---- datasets and records -----------------------------------------------------------

    suspend fun listDatasets(): List<DatasetSummary> = withContext(Dispatchers.IO) {
        list(JSONObject(call("GET", "/datasets")).getJSONArray("datasets")) {
            DatasetSummary(it.getString("slug"), str(it, "name") ?: it.getString("slug"), str(it, "kind") ?: "",
                str(it, "origin"), counts(it.optJSONObject("counts")))
        }
    }

    suspend fun listRecords(dataset: String? = null, status: String, cursor: Int?, limit: Int): RecordPage =
        withContext(Dispatchers.IO) {
            val q = buildString {
                append("/records?status=").append(enc(status)).append("&limit=").append(limit)
                if (dataset != null) append("&dataset=").append(enc(dataset))
                if (cursor != null) append("&cursor=").append(cursor)
            }
            val o = JSONObject(call("GET", q))
            RecordPage(list(o.getJSONArray("records"), ::record), if (o.isNull("nextCursor")) null else o.optInt("nextCursor"))
        }

    private fun record(o: JSONObject) = RecordItem(
        id = o.getInt("id"),
        datasetId = o.optInt("datasetId"),
        message = o.optString("message", ""),
        status = o.optString("status", ""),
        isClarify = o.optBoolean("isClarify", false),
        clarifyQuestion = str(o, "clarifyQuestion"),
        sourceIntent = str(o, "sourceIntent"),
        split = str(o, "split"),
        checklist = list(o.optJSONArray("checklist")) {
            ChecklistLine(it.optInt("position"), it.optString("mainIntent", ""), it.optString("instruction", ""))
        },
    )

    /** Sends a record's checklist ([action] "label" or "verify"), or its clarifying question. */
    suspend fun submitRecord(
        id: Int, action: String, items: List<DraftItem>, clarify: Boolean, clarifyingQuestion: String?,
    ) {
        withContext(Dispatchers.IO) {
            val checklist = JSONArray()
            items.forEachIndexed { i, it ->
                checklist.put(JSONObject().put("position", i + 1).put("mainIntent", it.bucket).put("instruction", it.instruction))
            }
            call("POST", "/records/$id/submit", JSONObject().put("action", action).put("checklist", checklist)
                .put("isClarify", clarify).put("clarifyQuestion", clarifyingQuestion).toString())
        }
    }

    /** A status-only change of a record, such as "flag". */
    suspend fun patchRecord(id: Int, action: String) {
        withContext(Dispatchers.IO) { call("PATCH", "/records/$id", JSONObject().put("action", action).toString()) }
    }

    // ---- personas and authored conversations ----------------------------------------------

    suspend fun listPersonas(): List<Persona> = withContext(Dispatchers.IO) {
        list(JSONObject(call("GET", "/personas")).getJSONArray("personas")) {
            Persona(it.optInt("id"), it.getString("slug"), str(it, "name") ?: it.getString("slug"), str(it, "description"))
        }
    }

    /** Saves an authored conversation to Shared or a persona; returns the number of pairs created. */
    suspend fun postAuthored(kind: String, personaSlug: String?, turns: JSONArray, split: String): Int =
        withContext(Dispatchers.IO) {
            JSONObject(call("POST", "/authored", JSONObject().put("kind", kind).put("personaSlug", personaSlug)
                .put("turns", turns).put("split", split).toString())).optInt("created")
        }

    // ---- chat-example corpus ---------------------------------------------------------------

    suspend fun listChatExamples(dataset: String?, status: String, cursor: Int?, limit: Int): ChatExamplePage =
        withContext(Dispatchers.IO) {
            val q = buildString {
                append("/chat-examples?status=").append(enc(status)).append("&limit=").append(limit)
                if (dataset != null) append("&dataset=").append(enc(dataset))
                if (cursor != null) append("&cursor=").append(cursor)
            }
            val o = JSONObject(call("GET", q))
            ChatExamplePage(
                list(o.getJSONArray("examples")) {
                    ChatExample(
                        id = it.getInt("id"),
                        dataset = it.optString("dataset", ""),
                        split = it.optString("split", ""),
                        responseMood = it.optString("responseMood", ""),
                        context = list(it.optJSONArray("context")) { t -> ChatTurnLine(t.optString("role"), t.optString("text")) },
                        response = it.optString("response", ""),
                        notes = str(it, "notes"),
                    )
                },
                if (o.isNull("nextCursor")) null else o.optInt("nextCursor"),
            )
        }

    suspend fun chatExampleDatasets(): List<ChatCorpusSummary> = withContext(Dispatchers.IO) {
        list(JSONObject(call("GET", "/chat-examples/datasets")).getJSONArray("datasets")) {
            ChatCorpusSummary(it.getString("dataset"), counts(it.optJSONObject("counts")))
        }
    }

    /** Records a review verdict ([status]) with optional [notes] for the example's generators. */
    suspend fun reviewChatExample(id: Int, status: String, notes: String?) {
        withContext(Dispatchers.IO) {
            call("POST", "/chat-examples/$id/review", JSONObject().put("status", status).put("notes", notes).toString())
        }
    }
}
