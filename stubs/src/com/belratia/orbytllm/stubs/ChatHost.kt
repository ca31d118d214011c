/*
 * Serves the chat host's endpoints to the app under test from in-memory lists, through chatRoute,
 * so once control sets the down flag every route gives 503. control also lets tests seed values or
 * read state back between calls.
 */
package com.belratia.orbytllm.stubs

import com.belratia.orbytllm.stubs.StubBackend.CHAT
import com.belratia.orbytllm.stubs.StubBackend.error
import com.belratia.orbytllm.stubs.StubBackend.ok
import com.belratia.orbytllm.stubs.StubBackend.route
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for chat-host.example/api (DatasetApi, the update feed): the model chat (a stand-in
 * model whose reply is computed from the message and the bot), reply ratings, push device
 * registrations, datasets with their records, personas, authored conversations, the chat-example
 * corpus, and the update feed with its APK. All state is in memory and seeded by reset().
 */
object ChatHost : StubBackend.Area {
    override val name = "chat"

    private const val API = "/api"

    // ---- state ----------------------------------------------------------------------------------
    private var persona: String? = null
    private val personas = listOf(
        JSONObject().put("id", 1).put("slug", "luna").put("name", "Luna").put("description", "Warm and curious"),
        JSONObject().put("id", 2).put("slug", "rex").put("name", "Rex").put("description", "Dry humour"),
    )
    private val botAvailable = mutableMapOf<String, Boolean>()
    private var down = false
    private var failFeedback = false
    /** how long the model takes to answer, and a page of records takes to come, in ms */
    private var delayMs = 0L
    /** the most items one page holds, whatever limit the client asks for */
    private var pageLimit = 25
    private var nextTurn = 1
    private var nextConversation = 1
    private val conversations = linkedMapOf<String, JSONArray>()
    private val feedback = linkedMapOf<Int, JSONObject>()
    private val devices = linkedMapOf<String, JSONObject>()
    private val datasets = mutableListOf<JSONObject>()
    private val records = mutableListOf<JSONObject>()
    private val examples = mutableListOf<JSONObject>()
    private val authored = mutableListOf<JSONObject>()
    private var update = JSONObject()

    override fun reset() {
        persona = null
        botAvailable.clear(); botAvailable["base"] = true; botAvailable["spatial"] = true
        down = false; failFeedback = false; delayMs = 0; pageLimit = 25; nextTurn = 1; nextConversation = 1
        conversations.clear(); feedback.clear(); devices.clear(); authored.clear()
        datasets.clear(); records.clear(); examples.clear()
        fun ds(id: Int, slug: String, name: String, kind: String, origin: String?) =
            datasets.add(JSONObject().put("id", id).put("slug", slug).put("name", name).put("kind", kind).put("origin", origin))
        ds(1, "support-intents", "Support intents", "train", null)
        ds(2, "eval-core", "Core eval", "eval", null)
        ds(3, "imported-pool", "Imported pool", "pool", "external")
        var id = 100
        fun rec(dataset: Int, message: String, status: String, vararg checklist: Pair<String, String>) {
            val lines = JSONArray()
            checklist.forEachIndexed { i, (bucket, instruction) ->
                lines.put(JSONObject().put("position", i + 1).put("mainIntent", bucket).put("instruction", instruction))
            }
            records.add(JSONObject().put("id", ++id).put("datasetId", dataset).put("message", message).put("status", status)
                .put("isClarify", false).put("sourceIntent", checklist.firstOrNull()?.first).put("split", "train")
                .put("checklist", lines))
        }
        rec(1, "My order never arrived, can you check it?", "labeled", "Task" to "Look up the order status", "Info" to "Explain the delivery window")
        rec(1, "How do I reset my password?", "labeled", "Info" to "Give the reset steps")
        rec(1, "Cancel my subscription and refund last month", "labeled", "Task" to "Cancel the subscription", "Task" to "Start a refund")
        rec(2, "Tell me a joke about cats", "labeled", "Chat" to "Tell a short cat joke")
        rec(2, "What's the weather like on Mars?", "verified", "Info" to "Describe Mars weather")
        rec(1, "Can you change the delivery address?", "unlabeled")
        rec(1, "I was charged twice this month", "unlabeled")
        rec(3, "where is the nearest store", "unlabeled")
        rec(3, "ok thanks bye", "flagged")
        var ex = 500
        fun example(dataset: String, mood: String, user: String, reply: String, status: String = "unverified") =
            examples.add(JSONObject().put("id", ++ex).put("dataset", dataset).put("split", "train").put("responseMood", mood)
                .put("context", JSONArray().put(JSONObject().put("role", "user").put("text", user)))
                .put("response", reply).put("status", status))
        example("chat-logs", "Warm", "I had a rough day at work.", "I'm sorry it was rough. Want to tell me what happened?")
        example("chat-logs", "Playful", "Guess my favourite colour!", "Is it the colour of a perfect sunset? Orange?")
        example("chat-logs", "Neutral", "What time is it in Tokyo?", "I can't see a clock, but Tokyo is UTC+9.")
        example("synthetic", "Curious", "I started learning the cello.", "Oh nice! What drew you to the cello?")
        example("synthetic", "Calm", "I can't sleep.", "Try slow breathing: in for four, out for six.", "verified")
        update = JSONObject().put("versionCode", 36).put("versionName", "1.0.33").put("fileName", "OrbytLLM-1.0.33.apk")
            .put("sizeBytes", 0).put("notes", "")
    }

    override fun control(cmd: String, arg: String?): String? = when (cmd) {
        "persona" -> { persona = arg; persona }
        "bot" -> { val (bot, on) = arg!!.split('='); botAvailable[bot] = on.toBoolean(); arg }
        "down" -> { down = arg.toBoolean(); arg }
        "failFeedback" -> { failFeedback = arg.toBoolean(); arg }
        "delay" -> { delayMs = arg!!.toLong(); arg }
        "pageLimit" -> { pageLimit = arg!!.toInt(); arg }
        "feedback" -> JSONArray(feedback.values.toList()).toString()
        "conversations" -> JSONObject(conversations as Map<*, *>).toString()
        "devices" -> JSONArray(devices.values.toList()).toString()
        "records" -> JSONArray(records).toString()
        "examples" -> JSONArray(examples).toString()
        "authored" -> JSONArray(authored).toString()
        "update" -> { JSONObject(arg!!).let { o -> o.keys().forEach { update.put(it, o.get(it)) } }; update.toString() }
        else -> null
    }

    // ---- endpoints ------------------------------------------------------------------------------
    private fun chatRoute(method: String, path: String, handle: (StubBackend.Call, MatchResult) -> MockResponse) =
        route(CHAT, method, API + path, auth = false) { c, m -> if (down) error(503, "chat host is down") else handle(c, m) }

    override fun routes() {
        chatRoute("GET", "/chat/status") { _, _ ->
            val p = personas.firstOrNull { it.getString("slug") == persona }
            ok(JSONObject().put("online", true).put("persona", persona).put("personaName", p?.getString("name"))
                .put("bots", JSONArray().put(bot("base", "Base bot", "The base model")).put(bot("spatial", "Spatial", "Spatial Reasoning"))))
        }
        chatRoute("POST", "/chat/messages") { c, _ ->
            val body = c.json()
            val text = body.optString("text")
            if (text.isBlank()) return@chatRoute error(400, "text is required")
            val cid = body.optString("conversationId").ifBlank { "conv-${nextConversation++}" }
            val bot = body.optString("bot", "base")
            val turn = nextTurn++
            val history = conversations.getOrPut(cid) { JSONArray() }
            history.put(JSONObject().put("role", "user").put("text", text).put("turnId", turn))
            if (botAvailable[bot] != true) {
                return@chatRoute ok(JSONObject().put("conversationId", cid).put("turnId", turn).put("status", "pending"))
            }
            Thread.sleep(delayMs)
            val reply = reply(text, bot, history.length())
            history.put(JSONObject().put("role", "bot").put("text", reply).put("turnId", turn).put("bot", bot))
            ok(JSONObject().put("conversationId", cid).put("turnId", turn).put("status", "answered").put("reply", reply))
        }
        chatRoute("POST", "/chat/feedback") { c, _ ->
            if (failFeedback) return@chatRoute error(503, "feedback store unavailable")
            val body = c.json()
            feedback[body.getInt("turnId")] = body
            ok(JSONObject().put("ok", true))
        }
        chatRoute("POST", "/devices") { c, _ ->
            val body = c.json()
            devices[body.getString("token")] = body
            ok(JSONObject().put("ok", true).put("devices", devices.size))
        }
        chatRoute("GET", "/datasets") { _, _ ->
            ok(JSONObject().put("datasets", JSONArray(datasets.map { ds ->
                val counts = JSONObject()
                records.filter { it.getInt("datasetId") == ds.getInt("id") }.groupBy { it.getString("status") }
                    .forEach { (status, rs) -> counts.put(status, rs.size) }
                JSONObject(ds.toString()).put("counts", counts)
            })))
        }
        chatRoute("GET", "/records") { c, _ ->
            Thread.sleep(delayMs)
            val dsId = c.query("dataset")?.let { slug -> datasets.firstOrNull { it.getString("slug") == slug }?.getInt("id") ?: -1 }
            page(records.filter { it.getString("status") == c.query("status") && (dsId == null || it.getInt("datasetId") == dsId) },
                c, "records")
        }
        chatRoute("POST", "/records/(\\d+)/submit") { c, m ->
            val rec = records.firstOrNull { it.getInt("id") == m.groupValues[1].toInt() } ?: return@chatRoute error(404, "no such record")
            val body = c.json()
            val checklist = body.optJSONArray("checklist") ?: JSONArray()
            val clarify = body.optBoolean("isClarify")
            if (!clarify && checklist.length() == 0) return@chatRoute error(400, "a checklist or a clarifying question is required")
            val status = when (body.optString("action")) { "label" -> "labeled"; "verify" -> "verified"; else -> return@chatRoute error(400, "unknown action") }
            rec.put("status", status).put("checklist", checklist).put("isClarify", clarify)
                .put("clarifyQuestion", if (body.isNull("clarifyQuestion")) JSONObject.NULL else body.getString("clarifyQuestion"))
            ok(JSONObject().put("record", rec))
        }
        chatRoute("PATCH", "/records/(\\d+)") { c, m ->
            val rec = records.firstOrNull { it.getInt("id") == m.groupValues[1].toInt() } ?: return@chatRoute error(404, "no such record")
            when (c.json().optString("action")) {
                "flag" -> rec.put("status", "flagged")
                else -> return@chatRoute error(400, "unknown action")
            }
            ok(JSONObject().put("record", rec))
        }
        chatRoute("GET", "/personas") { _, _ -> ok(JSONObject().put("personas", JSONArray(personas))) }
        chatRoute("POST", "/authored") { c, _ ->
            val body = c.json()
            val kind = body.optString("kind")
            val slug = if (body.isNull("personaSlug")) null else body.getString("personaSlug")
            if (kind == "persona" && personas.none { it.getString("slug") == slug }) return@chatRoute error(400, "unknown persona $slug")
            val turns = body.getJSONArray("turns")
            var created = 0
            for (i in 1 until turns.length()) {
                val prev = turns.getJSONObject(i - 1)
                val t = turns.getJSONObject(i)
                if (t.getString("role") == "bot" && prev.getString("role") == "user") {
                    authored.add(JSONObject().put("kind", kind).put("persona", slug).put("split", body.optString("split"))
                        .put("user", prev.getString("text")).put("bot", t.getString("text")).put("mood", t.optString("mood")))
                    created++
                }
            }
            if (created == 0) error(400, "no user turn followed by a bot turn") else ok(JSONObject().put("created", created))
        }
        chatRoute("GET", "/chat-examples") { c, _ ->
            val dataset = c.query("dataset")
            page(examples.filter { it.getString("status") == c.query("status") && (dataset == null || it.getString("dataset") == dataset) },
                c, "examples")
        }
        chatRoute("GET", "/chat-examples/datasets") { _, _ ->
            ok(JSONObject().put("datasets", JSONArray(examples.groupBy { it.getString("dataset") }.map { (ds, list) ->
                val counts = JSONObject()
                list.groupBy { it.getString("status") }.forEach { (s, l) -> counts.put(s, l.size) }
                JSONObject().put("dataset", ds).put("counts", counts)
            })))
        }
        chatRoute("POST", "/chat-examples/(\\d+)/review") { c, m ->
            val ex = examples.firstOrNull { it.getInt("id") == m.groupValues[1].toInt() } ?: return@chatRoute error(404, "no such example")
            val body = c.json()
            val status = body.optString("status")
            if (status !in setOf("verified", "needs_work", "rejected", "skipped")) return@chatRoute error(400, "unknown status $status")
            ex.put("status", status).put("notes", if (body.isNull("notes")) JSONObject.NULL else body.getString("notes"))
            ok(JSONObject().put("example", ex))
        }
        chatRoute("GET", "/app/latest") { _, _ ->
            ok(JSONObject(update.toString()).put("url", "https://$CHAT$API/app/download/${update.getString("fileName")}"))
        }
        chatRoute("GET", "/app/download/(.+)") { _, m ->
            if (m.groupValues[1] != update.getString("fileName")) return@chatRoute error(404, "no such build")
            // The download is sizeBytes filler bytes, not a built package like a real update feed
            // serves, so only its length and Content-Type match what the feed announces.
            val apk = ByteArray(update.optInt("sizeBytes")) { (it % 251).toByte() }
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
        }
    }

    private fun bot(id: String, label: String, detail: String) = JSONObject().put("id", id).put("label", label)
        .put("available", botAvailable[id] == true).put("detail", if (botAvailable[id] == true) detail else "$label is offline right now")

    /** The stand-in model: a reply computed from the message, the bot and the active persona. */
    private fun reply(text: String, bot: String, historyLength: Int): String {
        val words = text.trim().split(Regex("\\s+"))
        val who = personas.firstOrNull { it.getString("slug") == persona }?.getString("name") ?: "Base bot"
        return if (bot == "spatial") {
            "Spatial: \"${text.trim()}\" has ${words.size} word(s), the longest is \"${words.maxBy { it.length }}\"."
        } else {
            "$who heard ${words.size} word(s) (turn ${(historyLength + 1) / 2}): ${words.reversed().joinToString(" ")}"
        }
    }

    /** A page of [items] after the `cursor` id, at most `limit` (and pageLimit) long; nextCursor is the last id when more follow. */
    private fun page(items: List<JSONObject>, c: StubBackend.Call, key: String): MockResponse {
        val after = c.query("cursor")?.toIntOrNull() ?: 0
        val limit = minOf(c.query("limit")?.toIntOrNull() ?: 25, pageLimit)
        val rest = items.filter { it.getInt("id") > after }.sortedBy { it.getInt("id") }
        val pageItems = rest.take(limit)
        return ok(JSONObject().put(key, JSONArray(pageItems))
            .put("nextCursor", if (rest.size > limit) pageItems.last().getInt("id") else JSONObject.NULL))
    }
}
