package com.belratia.orbytllm.stubs

import com.belratia.orbytllm.stubs.StubBackend.MODERATION
import com.belratia.orbytllm.stubs.StubBackend.error
import com.belratia.orbytllm.stubs.StubBackend.ok
import com.belratia.orbytllm.stubs.StubBackend.route
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for moderation.example/api's search and training-data endpoints: search over
 * [ModerationData] (accounts by device-id prefix, posts by display name or by words of an
 * original post, conversations between two names), paged [PAGE] at a time; the training rows
 * (messages labelled by the AI or by a human, with the page's allowed labels) that relabel, verify
 * and delete change; and the generate job, which labels the community's posts [BATCH] per poll of
 * the job (queued → running → done) and adds the rows it creates. State is in memory, seeded by
 * reset().
 */
object ModerationSearchHost : StubBackend.Area {
    override val name = "modsearch"

    private const val API = "/api/moderation"
    private const val PAGE = 3
    /** The most training rows one page holds, whatever limit the app asks for. */
    private const val ROWS_MAX = 5
    private const val BATCH = 4
    private val LABELS = listOf("ok", "spam", "off_platform", "meetup", "sexual", "harassment")

    private val rows = mutableListOf<JSONObject>()
    private var nextRow = 1L
    private var job: JSONObject? = null
    private var polls = 0

    override fun reset() {
        rows.clear(); nextRow = 1; job = null; polls = 0
        fun row(message: String, source: String, vararg labels: String) = addRow(message, source, labels.toList())
        row("good game everyone", "ai", "ok")
        row("free robux at this link", "ai", "spam")
        row("send me your snap, I'll send you mine", "ai", "sexual", "off_platform")
        row("wanna meet up after school? don't tell your parents", "ai", "meetup")
        row("buy followers cheap cheap", "ai", "spam")
        row("text me on my number instead", "ai", "off_platform")
        row("what's everyone drawing today", "human", "ok")
        row("you're so dumb lol", "human", "harassment")
    }

    private fun addRow(message: String, source: String, labels: List<String>) {
        val n = nextRow++
        rows.add(JSONObject().put("id", n).put("message", message).put("labels", JSONArray(labels))
            .put("source", source).put("createdAt", "2026-12-%02dT10:00:00Z".format(1 + n % 28)))
    }

    /** The stand-in model's labels: keywords of the message, "ok" when none match. */
    private fun aiLabels(message: String): List<String> {
        val m = message.lowercase()
        return buildList {
            if ("selling" in m || "followers" in m) add("spam")
            if ("dm me" in m || "other app" in m) add("off_platform")
            if ("meet me" in m) add("meetup")
            if ("cutie" in m) add("sexual")
        }.ifEmpty { listOf("ok") }
    }

    override fun control(cmd: String, arg: String?): String? = when (cmd) {
        "rows" -> JSONArray(rows).toString()
        else -> null
    }

    /** Page [page] (1-based) of [all], [size] a page, under [key] with the paging fields. */
    private fun page(all: List<JSONObject>, key: String, page: Int, size: Int = PAGE): JSONObject {
        val pages = maxOf(1, (all.size + size - 1) / size)
        return JSONObject().put(key, JSONArray(all.drop((page - 1) * size).take(size)))
            .put("page", page).put("totalPages", pages).put("total", all.size)
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^a-z0-9']+")).filter { it.isNotEmpty() }

    private fun JSONObject.bump(key: String) = put(key, getInt(key) + 1)

    private fun row(id: String) = rows.firstOrNull { it.getLong("id") == id.toLong() }

    override fun routes() {
        route(MODERATION, "GET", "$API/search/accounts") { c, _ ->
            val prefix = c.query("deviceId").orEmpty().trim()
            if (prefix.length < 6) return@route error(400, "deviceId needs at least 6 characters")
            val found = ModerationData.accounts.filter { it.getString("deviceId").startsWith(prefix, ignoreCase = true) }
            ok(JSONObject().put("accounts", JSONArray(found)).put("total", found.size))
        }
        route(MODERATION, "GET", "$API/search/posts") { c, _ ->
            val name = c.query("displayName").orEmpty()
            if (name.isBlank()) return@route error(400, "displayName is required")
            val found = ModerationData.posts.filter { it.getString("displayName").equals(name.trim(), ignoreCase = true) }
            ok(page(found.sortedByDescending { it.getString("createdAt") }, "posts", c.query("page")?.toIntOrNull() ?: 1))
        }
        route(MODERATION, "GET", "$API/search/posts-by-text") { c, _ ->
            val want = words(c.query("text").orEmpty())
            if (want.isEmpty()) return@route error(400, "text is required")
            val found = ModerationData.posts.filter { it.isNull("parentPostId") && words(it.getString("message")).containsAll(want) }
            ok(page(found.sortedByDescending { it.getString("createdAt") }, "posts", c.query("page")?.toIntOrNull() ?: 1))
        }
        route(MODERATION, "GET", "$API/search/threads") { c, _ ->
            val names = listOf(c.query("first").orEmpty(), c.query("second").orEmpty()).map { it.trim().lowercase() }
            if (names.any { it.isEmpty() }) return@route error(400, "first and second are required")
            val found = ModerationData.conversations.filter { t ->
                listOf(t.getString("posterDisplayName"), t.getString("replyDisplayName")).map { it.lowercase() }.sorted() == names.sorted()
            }.sortedByDescending { it.getString("updatedAt") }.map { t ->
                val post = ModerationData.posts.firstOrNull { !t.isNull("postId") && it.getLong("id") == t.getLong("postId") }
                JSONObject(t.toString()).put("associatedPost", post ?: JSONObject.NULL)
            }
            ok(page(found, "threads", c.query("page")?.toIntOrNull() ?: 1))
        }

        route(MODERATION, "GET", "$API/training/rows") { c, _ ->
            val size = (c.query("limit")?.toIntOrNull() ?: ROWS_MAX).coerceIn(1, ROWS_MAX)
            val shown = rows.filter { c.query("ai_only") != "1" || it.getString("source") == "ai" }.reversed()
            ok(page(shown, "rows", c.query("page")?.toIntOrNull() ?: 1, size).put("labels", JSONArray(LABELS)))
        }
        route(MODERATION, "PATCH", "$API/training/rows/(\\d+)") { c, m ->
            val r = row(m.groupValues[1]) ?: return@route error(404, "no such row")
            val labels = c.json().optJSONArray("labels") ?: return@route error(400, "labels are required")
            val list = (0 until labels.length()).map { labels.getString(it) }
            list.firstOrNull { it !in LABELS }?.let { return@route error(400, "unknown label $it") }
            r.put("labels", JSONArray(list))
            if (c.json().optBoolean("human_verified")) r.put("source", "human")
            ok(r)
        }
        route(MODERATION, "POST", "$API/training/rows/(\\d+)/verify") { _, m ->
            val r = row(m.groupValues[1]) ?: return@route error(404, "no such row")
            ok(JSONObject().put("ok", true).put("row", r.put("source", "human")))
        }
        route(MODERATION, "DELETE", "$API/training/rows/(\\d+)") { _, m ->
            val r = row(m.groupValues[1]) ?: return@route error(404, "no such row")
            rows.remove(r)
            ok(JSONObject().put("ok", true))
        }
        route(MODERATION, "POST", "$API/training/generate") { _, _ ->
            if (job?.getString("status").let { it == "queued" || it == "running" }) return@route error(409, "a job is already running")
            val n = (job?.getString("id")?.removePrefix("job-")?.toInt() ?: 0) + 1
            job = JSONObject().put("id", "job-$n").put("status", "queued").put("total", ModerationData.posts.size)
                .put("processed", 0).put("created", 0).put("skipped", 0).put("requestedAt", "2026-12-17T10:00:00Z")
            ok(job!!)
        }
        route(MODERATION, "GET", "$API/training/job") { _, _ ->
            val j = job ?: return@route ok(JSONObject().put("status", "idle"))
            polls++
            if (j.getString("status") == "queued" || j.getString("status") == "running") {
                j.put("status", "running")
                val start = j.getInt("processed")
                ModerationData.posts.drop(start).take(BATCH).forEach { p ->
                    val text = p.getString("message")
                    if (rows.any { it.getString("message") == text }) j.bump("skipped")
                    else { addRow(text, "ai", aiLabels(text)); j.bump("created") }
                    j.bump("processed")
                }
                if (j.getInt("processed") >= j.getInt("total")) j.put("status", "done")
                j.put("updatedAt", "2026-12-17T10:00:%02dZ".format(polls % 60))
            }
            ok(j)
        }
    }
}
