/*
 * Fetches pages of support inbox mail and single threads over HTTP, marks emails read, and maps
 * the JSON replies into model objects. Each public call switches to the IO dispatcher and goes
 * through call, which adds the bearer key from ModerationApi and turns a 401 into Unauthorized and
 * other failures into IOException. summary and chainMessage both read text through str, so JSON
 * nulls become empty strings before blank checks apply their defaults.
 */
package com.belratia.orbytllm.data

import java.io.IOException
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
 * Typed client for the support inbox endpoints. The auth key comes from [ModerationApi];
 * this maps the JSON responses into model objects.
 */
object SupportApi {
  /**
   * trimEnd('/') stops a double slash when paths starting with "/" are appended.
   */
  private val apiBase = "https://support.example/api".trimEnd('/')
  private val jsonMedia = "application/json".toMediaType()
  private val client =
    OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build()

  /** Newest mail, 50 per page. `before` pages back from that point. */
  suspend fun emails(before: Long? = null): SupportPage = withContext(Dispatchers.IO) {
    // Empty when before is null, so the first page asks only for limit=50; before=1200 appends
    // "&before=1200".
    val query = if (before != null) "&before=$before" else ""
    // getJSONArray throws if the reply has no "emails" array.
    val json = JSONObject(call("GET", "/support/emails?limit=50$query"))
    val arr = json.getJSONArray("emails")
    SupportPage(
      emails = (0 until arr.length()).map { summary(arr.getJSONObject(it)) },
      unread = json.optInt("unread", 0),
      hasMore = json.optBoolean("hasMore", false),
    )
  }

  /** A whole thread plus the recommended reply. */
  suspend fun email(id: Long): SupportEmailDetail = withContext(Dispatchers.IO) {
    val e = JSONObject(call("GET", "/support/emails/$id")).getJSONObject("email")
    // A missing chain gives an empty list instead of an error.
    val chain = e.optJSONArray("chain") ?: JSONArray()
    SupportEmailDetail(
      email = summary(e),
      chain = (0 until chain.length()).map { chainMessage(chain.getJSONObject(it)) },
      recommendedReply = str(e, "recommendedReply"),
    )
  }

  /** Marks the email read. */
  suspend fun markRead(id: Long) {
    // The reply body is discarded, and only a thrown error signals failure.
    withContext(Dispatchers.IO) { call("POST", "/support/emails/$id/read", "{}") }
  }

  /**
   * getLong makes a missing id throw, a blank subject shows as "(no subject)" and a blank
   * receivedAt becomes null.
   */
  private fun summary(o: JSONObject) = SupportEmailSummary(
    id = o.getLong("id"),
    fromName = str(o, "fromName"),
    fromAddress = str(o, "fromAddress"),
    subject = str(o, "subject").ifBlank { "(no subject)" },
    summary = str(o, "summary"),
    receivedAt = str(o, "receivedAt").ifBlank { null },
    read = o.optBoolean("read", false),
  )

  /**
   * Any direction other than "out", including a missing one, counts as incoming.
   */
  private fun chainMessage(o: JSONObject) = SupportChainMessage(
    outgoing = o.optString("direction") == "out",
    fromName = str(o, "fromName"),
    fromAddress = str(o, "fromAddress"),
    to = str(o, "to"),
    date = str(o, "date").ifBlank { null },
    subject = str(o, "subject"),
    body = str(o, "body"),
  )

  // org.json renders a JSON null as the literal string "null" — never let that into the UI.
  private fun str(json: JSONObject, name: String): String =
    if (json.isNull(name)) "" else json.optString(name, "")

  private fun call(
    method: String,
    path: String,
    body: String? = null,
  ): String {
    // Without a key it throws before any request is sent.
    val k = ModerationApi.currentKey() ?: throw ModerationApi.Unauthorized()
    val req =
      Request.Builder()
        .url(apiBase + path)
        .header("Authorization", "Bearer $k")
        .header("Accept", "application/json")
    // GET sends no body, while other methods always send JSON, "{}" when body is null.
    if (method == "GET") {
      req.get()
    } else {
      req.method(method, (body ?: "{}").toRequestBody(jsonMedia))
    }
    // The body is read before the status checks so its text can go into the error message.
    client.newCall(req.build()).execute().use { resp ->
      val s = resp.body?.string().orEmpty()
      // This is checked before isSuccessful so a 401 surfaces as Unauthorized, not as IOException.
      if (resp.code == 401) throw ModerationApi.Unauthorized()
      if (!resp.isSuccessful) {
        // runCatching covers non-JSON bodies; without an "error" field the message becomes "HTTP
        // 500: " plus the first 200 characters.
        val msg = runCatching { JSONObject(s).optString("error", "") }.getOrNull()
        throw IOException(msg?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}: ${s.take(200)}")
      }
      return s
    }
  }
}
