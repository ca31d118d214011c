/*
 * Wraps the code-chat HTTP endpoints as suspend functions that return parsed models. Every public
 * call switches to the IO dispatcher and goes through the private call helper, which attaches the
 * moderation key as a bearer token, sends the request synchronously and returns the raw body text.
 * The results are turned into models by CodeParsing, or by hand for the thread's chat header.
 * Rejected or missing keys surface as Unauthorized, and other failures surface as IOException.
 */
package com.belratia.orbytllm.data

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the `/api/code` endpoints: list/create code chats,
 * send messages, stop a run, and decide tool approvals. Reuses the
 * moderation key from [ModerationApi].
 */
object CodeApi {
    /**
     * trimEnd('/') keeps the base free of a trailing slash, so paths that begin with "/" join
     * without a double slash.
     */
    private val apiBase = "https://chat-host.example/api".trimEnd('/')
    private val jsonMedia = "application/json".toMediaType()
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    class Unauthorized : IOException("The moderation key was rejected")

    fun loadKey(context: Context) = ModerationApi.loadKey(context)
    fun saveKey(context: Context, value: String?) = ModerationApi.saveKey(context, value)

    private fun call(method: String, path: String, body: String? = null): String {
        // With no stored key, this throws Unauthorized before any network request is made.
        val key = ModerationApi.currentKey() ?: throw Unauthorized()
        val builder = Request.Builder()
            .url("$apiBase$path")
            .header("Authorization", "Bearer $key")
            .header("Accept", "application/json")
        // GET and DELETE carry no body. Every other verb sends the given body, or "{}" when it is
        // null, so the explicit "{}" in stop has the same effect as the default.
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            else -> builder.method(method, (body ?: "{}").toRequestBody(jsonMedia))
        }
        // use closes the response. The body is read before the status check so that the error text
        // is still available for the failure message.
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // 401 is checked first, so a rejected key raises Unauthorized rather than the generic
            // IOException.
            if (resp.code == 401) throw Unauthorized()
            if (!resp.isSuccessful) {
                val msg = runCatching { JSONObject(text).optString("error", "") }.getOrNull()
                // The message prefers a non-blank "error" field. A body that is not JSON, or a
                // body like {"error":""}, falls back to text such as "HTTP 500: " followed by the
                // first 200 characters.
                throw IOException(msg?.ifBlank { null } ?: "HTTP ${resp.code}: ${text.take(200)}")
            }
            return text
        }
    }

    /**
     * Moves to the IO dispatcher because call blocks on execute().
     */
    suspend fun status(): CodeStatus = withContext(Dispatchers.IO) {
        CodeParsing.status(JSONObject(call("GET", "/code/status")))
    }

    suspend fun chats(): List<CodeChat> = withContext(Dispatchers.IO) {
        // getJSONArray throws JSONException when "chats" is absent, which fails the whole call.
        val arr = JSONObject(call("GET", "/code/chats")).getJSONArray("chats")
        (0 until arr.length()).map { CodeParsing.chat(arr.getJSONObject(it)) }
    }

    suspend fun createChat(mode: CodeMode): Long = withContext(Dispatchers.IO) {
        val obj = JSONObject(call("POST", "/code/chats", JSONObject().put("mode", mode.id).toString()))
        obj.getLong("id")
    }

    suspend fun setMode(chatId: Long, mode: CodeMode) = withContext(Dispatchers.IO) {
        call("PATCH", "/code/chats/$chatId", JSONObject().put("mode", mode.id).toString())
        // The response body is discarded, and only success or an exception matters.
        Unit
    }

    suspend fun deleteChat(id: Long) = withContext(Dispatchers.IO) {
        call("DELETE", "/code/chats/$id")
        Unit
    }

    suspend fun thread(chatId: Long): CodeThread = withContext(Dispatchers.IO) {
        val obj = JSONObject(call("GET", "/code/chats/$chatId/messages"))
        val arr = obj.getJSONArray("messages")
        val chatObj = obj.getJSONObject("chat")
        // Empty title or updatedAt strings become null. The last three fields are fixed at null,
        // false and 0 rather than read from the response.
        val chat = CodeChat(
            chatObj.getLong("id"),
            chatObj.optString("title", "").ifEmpty { null },
            CodeMode.of(chatObj.optString("mode")),
            chatObj.optString("updatedAt", "").ifEmpty { null },
            null,
            false,
            0,
        )
        val messages = (0 until arr.length()).map { CodeParsing.message(arr.getJSONObject(it)) }
        CodeThread(chat, messages)
    }

    suspend fun send(chatId: Long, text: String): CodeMessage = withContext(Dispatchers.IO) {
        val obj = JSONObject(
            call("POST", "/code/chats/$chatId/messages", JSONObject().put("text", text).toString())
        ).getJSONObject("message")
        CodeParsing.message(obj)
    }

    suspend fun stop(chatId: Long) = withContext(Dispatchers.IO) {
        call("POST", "/code/chats/$chatId/stop", "{}")
        Unit
    }

    /** Decide a tool approval; returns the resulting message. */
    suspend fun decide(approvalId: Long, allow: Boolean, answers: Map<String, String>? = null): CodeMessage = withContext(Dispatchers.IO) {
        val body = JSONObject().put("decision", if (allow) "allow" else "deny")
        // The answers object is added only for a non-null map, and an empty map still sends {}.
        if (answers != null) body.put("answers", JSONObject(answers))
        val obj = JSONObject(
            call("POST", "/code/approvals/$approvalId", body.toString())
        ).getJSONObject("message")
        CodeParsing.message(obj)
    }
}
