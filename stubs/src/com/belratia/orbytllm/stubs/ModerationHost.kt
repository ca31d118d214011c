package com.belratia.orbytllm.stubs

import com.belratia.orbytllm.stubs.StubBackend.MODERATION
import com.belratia.orbytllm.stubs.StubBackend.error
import com.belratia.orbytllm.stubs.StubBackend.ok
import com.belratia.orbytllm.stubs.StubBackend.route
import java.net.URLDecoder
import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for moderation.example/api/moderation (ModerationApi) apart from search and training
 * (ModerationSearchHost): the assistant's status, alerts with their verdicts and read state, the
 * decisions feed with its flags, banned display names, Ask threads whose answers are computed from
 * the question and [ModerationData], and an account's openers. Verdicts come from a few text rules
 * run over ModerationData's posts. All state is in memory and seeded by reset(); every route
 * checks the key.
 */
object ModerationHost : StubBackend.Area {
    override val name = "mod"

    private const val API = "/api/moderation"
    /** The most items one page holds, whatever limit the app asks for. */
    private const val PAGE = 6

    /** A text a post contains → the rule it breaks and the action it calls for. */
    private val rules = listOf(
        Triple("meet me", "R2 meeting off the platform", "ban"),
        Triple("other app", "R3 moving to another app", "shadow_ban"),
        Triple("selling", "R5 spam", "ban"),
    )

    // ---- state ----------------------------------------------------------------------------------
    private val alerts = mutableListOf<JSONObject>()
    private val decisions = mutableListOf<JSONObject>()
    private val bannedNames = mutableSetOf<String>()
    private val threads = mutableListOf<JSONObject>()
    private val messages = mutableListOf<JSONObject>()
    private var nextThread = 1L
    private var nextMessage = 1L
    /** While true, pending answers stay pending (a test's way to see one). */
    private var hold = false
    private var lastSeen = ""

    override fun reset() {
        alerts.clear(); decisions.clear(); bannedNames.clear(); threads.clear(); messages.clear()
        nextThread = 1; nextMessage = 1; hold = false; lastSeen = "2026-12-17T00:00:00Z"
        var id = 0L
        fun decide(post: JSONObject, source: String) = decisions.add(verdict(post).put("id", ++id).put("sourceId", source)
            .put("reviewedAt", post.getString("createdAt")))
        val posts = ModerationData.posts.sortedBy { it.getString("createdAt") }
        posts.forEach { decide(it, "auto-scan") }
        posts.filter { hits(it).isNotEmpty() }.distinctBy { it.getString("deviceId") }.forEach { decide(it, "reports") }
        decisions.filter { it.getString("sourceId") == "auto-scan" && it.getString("action") != "none" }.forEachIndexed { i, d ->
            val name = ModerationData.account(d.getString("deviceId"))!!.getString("displayName")
            alerts.add(JSONObject().put("id", i + 1L).put("role", "assistant").put("status", "answered")
                .put("text", "$name: ${d.getString("action")} on post ${d.getString("itemId")}").put("read", i == 3).put("createdAt", d.getString("reviewedAt"))
                .put("alert", JSONObject(d.toString()).put("decision", d.getLong("id")).put("environment", "production")
                    .put("alertId", "al-${d.getLong("id")}")))
        }
        val t = newThread()
        threads[0].put("title", "What has Black Lavender been up to?")
        message(t, "user", threads[0].getString("title"), "answered")
        answer(message(t, "assistant", "", "pending"))
    }

    override fun control(cmd: String, arg: String?): String? = when (cmd) {
        "hold" -> { hold = arg.toBoolean(); arg }
        "alerts" -> JSONArray(alerts).toString()
        "decisions" -> JSONArray(decisions).toString()
        else -> null
    }

    // ---- verdicts -------------------------------------------------------------------------------
    private fun hits(post: JSONObject) = rules.filter { post.getString("message").contains(it.first, ignoreCase = true) }

    /** The verdict on one post: the rules its text breaks, weighed by how often its author posted it. */
    private fun verdict(post: JSONObject): JSONObject {
        val text = post.getString("message")
        val did = post.getString("deviceId")
        val mine = ModerationData.posts.filter { it.getString("deviceId") == did }
        val same = mine.filter { it.getString("message") == text }
        val hits = hits(post)
        var action = hits.firstOrNull()?.third ?: "none"
        val overrides = JSONArray()
        if (action == "ban" && same.size < 2) { action = "warn"; overrides.put("posted once: ban lowered to warn") }
        val name = post.getString("displayName")
        return JSONObject().put("deviceId", did).put("action", action)
            .put("confidence", if (hits.isEmpty()) 0.15 else 0.6 + 0.15 * minOf(same.size, 2))
            .put("minorConcern", post.optBoolean("isAfterDark"))
            .put("summary", if (hits.isEmpty()) "$name's post breaks no rule."
                else "$name posted \"$text\" ${same.size} time(s): ${hits.joinToString { it.second }}.")
            .put("rules", JSONArray(hits.map { it.second }))
            .put("evidence", JSONArray(same.map { JSONObject().put("type", "post").put("id", it.getLong("id").toString()).put("why", "\"$text\"") }))
            .put("counterEvidence", JSONArray(mine.filter { hits(it).isEmpty() }.map { "Also posted: \"${it.getString("message")}\"" }))
            .put("overrides", overrides).put("itemId", post.getLong("id").toString()).put("kind", "post")
    }

    /** A decision as the feed shows it, with its account's current state. */
    private fun feedItem(d: JSONObject): JSONObject {
        val a = ModerationData.account(d.getString("deviceId"))
        return JSONObject(d.toString()).put("displayName", a?.getString("displayName")).put("accountExists", a != null)
            .put("accountBanned", a?.optBoolean("banned") == true).put("accountShadowBanned", a?.optBoolean("shadowBanned") == true)
    }

    /** Newest first, older than the `before` id, at most [PAGE]. */
    private fun page(items: List<JSONObject>, c: StubBackend.Call): Pair<List<JSONObject>, Boolean> {
        val before = c.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = minOf(c.query("limit")?.toIntOrNull() ?: PAGE, PAGE)
        val rest = items.filter { it.getLong("id") < before }.sortedByDescending { it.getLong("id") }
        return rest.take(limit) to (rest.size > limit)
    }

    // ---- threads --------------------------------------------------------------------------------
    private fun newThread(): Long {
        val id = nextThread++
        threads.add(JSONObject().put("id", id).put("title", JSONObject.NULL).put("updatedAt", Instant.now().toString()))
        return id
    }

    private fun message(thread: Long, role: String, text: String, status: String): JSONObject {
        val m = JSONObject().put("id", nextMessage++).put("threadId", thread).put("role", role).put("text", text)
            .put("status", status).put("links", JSONArray()).put("createdAt", Instant.now().toString())
        messages.add(m)
        threads.first { it.getLong("id") == thread }.put("updatedAt", m.getString("createdAt"))
        return m
    }

    private fun threadJson(t: JSONObject): JSONObject {
        val mine = messages.filter { it.getLong("threadId") == t.getLong("id") }
        return JSONObject(t.toString()).put("lastMessage", mine.lastOrNull() ?: JSONObject.NULL)
            .put("pending", mine.any { it.getString("status") == "pending" })
    }

    /** Answers a pending message from the question before it: the accounts it names, their posts and verdicts. */
    private fun answer(m: JSONObject) {
        val question = messages.last { it.getLong("threadId") == m.getLong("threadId") && it.getString("role") == "user" }.getString("text")
        val named = ModerationData.accounts.filter { a ->
            question.contains(a.getString("deviceId"), ignoreCase = true) || question.contains(a.getString("displayName"), ignoreCase = true)
        }
        val links = JSONArray()
        val text = if (named.isEmpty()) {
            "No account is named in the question (by device id or display name). The community has " +
                "${ModerationData.accounts.size} accounts and ${ModerationData.posts.size} posts."
        } else named.joinToString("\n\n") { a ->
            val did = a.getString("deviceId")
            val posts = ModerationData.posts.filter { it.getString("deviceId") == did }
            val broken = posts.filter { hits(it).isNotEmpty() }
            links.put(JSONObject().put("type", "account").put("deviceId", did).put("label", a.getString("displayName")))
            "${a.getString("displayName")} ($did)${if (a.optBoolean("banned")) ", banned," else ""} has ${posts.size} post(s), " +
                "${broken.size} breaking a rule (${broken.flatMap { p -> hits(p).map { it.second } }.distinct().joinToString().ifEmpty { "none" }}):\n" +
                posts.joinToString("\n") { "- \"${it.getString("message")}\"" }
        }
        lastSeen = Instant.now().toString()
        m.put("text", text).put("links", links).put("status", "answered").put("createdAt", lastSeen)
    }

    // ---- endpoints ------------------------------------------------------------------------------
    private fun modRoute(method: String, path: String, handle: (StubBackend.Call, MatchResult) -> MockResponse) =
        route(MODERATION, method, API + path, auth = true, handle)

    override fun routes() {
        modRoute("GET", "/status") { _, _ ->
            val pending = messages.count { it.getString("status") == "pending" }
            ok(JSONObject().put("online", true).put("state", if (pending > 0) "answering" else "idle")
                .put("pendingQuestions", pending).put("lastSeen", lastSeen))
        }
        modRoute("GET", "/alerts") { c, _ ->
            val (items, more) = page(alerts, c)
            ok(JSONObject().put("alerts", JSONArray(items)).put("hasMore", more).put("unread", alerts.count { !it.getBoolean("read") }))
        }
        modRoute("POST", "/alerts/mark-read") { c, _ ->
            val body = c.json()
            val ids = body.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.getLong(it) } } ?: emptyList()
            val marked = alerts.filter { body.optBoolean("all") || it.getLong("id") in ids }.onEach { it.put("read", true) }
            ok(JSONObject().put("marked", marked.size).put("unread", alerts.count { !it.getBoolean("read") }))
        }
        modRoute("GET", "/decisions-feed") { c, _ ->
            val source = c.query("source_id")
            val (items, more) = page(decisions.filter { d ->
                (c.query("flagged") != "1" || d.has("feedback")) && (source == null || d.getString("sourceId") == source)
            }, c)
            ok(JSONObject().put("items", JSONArray(items.map(::feedItem))).put("hasMore", more))
        }
        modRoute("POST", "/decisions-feed/(\\d+)/(flag|unflag)") { c, m ->
            val d = decisions.firstOrNull { it.getLong("id") == m.groupValues[1].toLong() } ?: return@modRoute error(404, "no such decision")
            if (m.groupValues[2] == "unflag") d.remove("feedback") else {
                val body = c.json()
                val action = body.optString("suggested_action")
                if (action !in setOf("none", "warn", "shadow_ban", "ban")) return@modRoute error(400, "unknown action $action")
                if (body.optString("reason").isBlank()) return@modRoute error(400, "a reason is required")
                d.put("feedback", JSONObject().put("suggestedAction", action).put("reason", body.getString("reason").trim())
                    .put("updatedAt", Instant.now().toString()))
            }
            ok(JSONObject().put("decision", feedItem(d)))
        }
        modRoute("POST", "/banned-names") { c, _ ->
            val name = c.json().optString("name").trim()
            if (name.isEmpty()) return@modRoute error(400, "a name is required")
            val listed = !bannedNames.add(name.lowercase())
            val matches = ModerationData.byName(name)
            val (banned, rest) = matches.partition { it.optBoolean("banned") }
            val admins = rest.count { it.optBoolean("admin") }
            val held = rest.count { !it.optBoolean("admin") && it.optBoolean("preserved") }
            val toBan = rest.filter { !it.optBoolean("admin") && !it.optBoolean("preserved") }.onEach { it.put("banned", true) }
            ok(JSONObject().put("ban", JSONObject().put("name", name)).put("alreadyBanned", listed)
                .put("counts", JSONObject().put("accounts", matches.size).put("toBan", toBan.size).put("alreadyBanned", banned.size)
                    .put("admins", admins).put("legalHold", held)))
        }
        modRoute("GET", "/threads") { _, _ ->
            ok(JSONObject().put("threads", JSONArray(threads.sortedByDescending { it.getString("updatedAt") }.map(::threadJson))))
        }
        modRoute("POST", "/threads") { _, _ ->
            val id = newThread()
            ok(JSONObject().put("thread", threadJson(threads.first { it.getLong("id") == id })))
        }
        modRoute("DELETE", "/threads/(\\d+)") { _, m ->
            val id = m.groupValues[1].toLong()
            if (!threads.removeIf { it.getLong("id") == id }) return@modRoute error(404, "no such thread")
            messages.removeIf { it.getLong("threadId") == id }
            ok(JSONObject().put("deleted", id))
        }
        modRoute("GET", "/threads/(\\d+)/messages") { c, m ->
            val id = m.groupValues[1].toLong()
            if (threads.none { it.getLong("id") == id }) return@modRoute error(404, "no such thread")
            val after = c.query("after")?.toLongOrNull() ?: 0
            val mine = messages.filter { it.getLong("threadId") == id }
            if (!hold) mine.filter { it.getString("status") == "pending" }.forEach(::answer)
            ok(JSONObject().put("messages", JSONArray(mine.filter { it.getLong("id") > after })))
        }
        modRoute("POST", "/threads/(\\d+)/messages") { c, m ->
            val t = threads.firstOrNull { it.getLong("id") == m.groupValues[1].toLong() } ?: return@modRoute error(404, "no such thread")
            val text = c.json().optString("text").trim()
            if (text.isEmpty()) return@modRoute error(400, "text is required")
            if (t.isNull("title")) t.put("title", text.take(60))
            val q = message(t.getLong("id"), "user", text, "answered")
            message(t.getLong("id"), "assistant", "", "pending")
            ok(JSONObject().put("message", q))
        }
        modRoute("GET", "/accounts/([^/]+)/openers") { _, m ->
            val did = URLDecoder.decode(m.groupValues[1], "UTF-8")
            ModerationData.account(did) ?: return@modRoute error(404, "no such account")
            val groups = ModerationData.posts.filter { it.getString("deviceId") == did && it.isNull("parentPostId") }
                .groupBy { it.getString("message") }
            ok(JSONObject().put("distinctOpeners", groups.size).put("textCaptured", true).put("openers", JSONArray(
                groups.map { (text, ps) ->
                    val at = ps.map { it.getString("createdAt") }.sorted()
                    JSONObject().put("text", text).put("uses", ps.size)
                        .put("otherSenders", ModerationData.posts.filter { it.getString("message") == text && it.getString("deviceId") != did }
                            .map { it.getString("deviceId") }.distinct().size)
                        .put("status", if (hits(ps[0]).isEmpty()) "ok" else "flagged").put("firstAt", at.first()).put("lastAt", at.last())
                }.sortedByDescending { it.getInt("uses") })))
        }
    }
}
