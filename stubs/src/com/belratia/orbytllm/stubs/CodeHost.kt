package com.belratia.orbytllm.stubs

import com.belratia.orbytllm.stubs.StubBackend.CHAT
import com.belratia.orbytllm.stubs.StubBackend.error
import com.belratia.orbytllm.stubs.StubBackend.ok
import com.belratia.orbytllm.stubs.StubBackend.route
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for chat-host.example/api/code (CodeApi), the coding agent on a computer: its status,
 * chats and messages in memory, and a stand-in agent whose turn is computed from your text and the
 * chat's mode. A turn moves one step per read of its chat (so it runs over a few polls): it
 * answers, or first proposes an action as an approval message (a command for "run"/"test", an
 * edit with its diff for "change"/"edit"/"fix", a plan in plan mode, questions when you ask it to
 * choose) that waits for your decision where the mode says so. Seeded by reset().
 */
object CodeHost : StubBackend.Area {
    override val name = "code"

    private const val API = "/api/code"
    private const val DIR = "~/Documents/Trials/orbyt"
    private val MODES = mapOf("plan" to "Plan", "ask" to "Ask", "edits" to "Approve edits", "auto" to "Auto")
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

    /** What a turn proposes: the approval's body, whether the mode makes it wait for you, the step's title and the answers after. */
    private class Action(val approval: JSONObject, val asks: Boolean, val step: String,
                         val done: (JSONObject) -> String, val denied: String)

    /** A chat's running turn: your message, the action it proposes, and how far it got. */
    private class Turn(val you: JSONObject, val action: Action?) {
        var approval: JSONObject? = null
        var phase = 0
    }

    // ---- state ----------------------------------------------------------------------------------
    private var nextId = 1
    private val chats = mutableListOf<JSONObject>()
    private val messages = mutableListOf<JSONObject>()
    private val turns = mutableMapOf<Int, Turn>()

    override fun reset() {
        nextId = 1
        chats.clear(); messages.clear(); turns.clear()
        val done = newChat("edits")
        send(done, "Explain the build setup"); tick(done); tick(done)
        done.put("updatedAt", time(-120))
        val waiting = newChat("ask")
        send(waiting, "run ./gradlew lint"); tick(waiting)
        waiting.put("updatedAt", time(-10))
    }

    override fun control(cmd: String, arg: String?): String? = when (cmd) {
        "chats" -> JSONArray(chats.map(::summary)).toString()
        "messages" -> JSONArray(messages).toString()
        else -> null
    }

    // ---- endpoints ------------------------------------------------------------------------------
    override fun routes() {
        route(CHAT, "GET", "$API/status") { _, _ ->
            ok(JSONObject().put("online", true).put("state", if (turns.isEmpty()) "idle" else "working")
                .put("codeEnabled", true).put("pendingCode", messages.count { it.getString("status") == "pending" }))
        }
        route(CHAT, "GET", "$API/chats") { _, _ ->
            chats.forEach(::tick)
            ok(JSONObject().put("chats", JSONArray(chats.sortedByDescending { it.getString("updatedAt") }.map(::summary))))
        }
        route(CHAT, "POST", "$API/chats") { c, _ ->
            val mode = c.json().optString("mode")
            if (mode !in MODES) error(400, "unknown mode $mode") else ok(JSONObject().put("id", newChat(mode).id))
        }
        chatRoute("PATCH", "") { c, chat ->
            val mode = c.json().optString("mode")
            if (mode !in MODES) return@chatRoute error(400, "unknown mode $mode")
            chat.put("mode", mode).put("updatedAt", time())
            ok(JSONObject().put("chat", summary(chat)))
        }
        chatRoute("DELETE", "") { _, chat ->
            val id = chat.id
            if (id in turns) return@chatRoute error(409, "the chat is running; stop it first")
            chats.remove(chat); messages.removeAll { it.getInt("chatId") == id }
            ok(JSONObject().put("ok", true))
        }
        chatRoute("GET", "/messages") { _, chat ->
            tick(chat)
            ok(JSONObject().put("chat", chat).put("messages", JSONArray(own(chat))))
        }
        chatRoute("POST", "/messages") { c, chat ->
            val text = c.json().optString("text").trim()
            when {
                text.isEmpty() -> error(400, "text is required")
                chat.id in turns -> error(409, "a turn is already running")
                else -> ok(JSONObject().put("message", send(chat, text)))
            }
        }
        chatRoute("POST", "/stop") { _, chat ->
            turns[chat.id]?.let { turn ->
                lastStep(turn).put("status", "stopped")
                turn.approval?.takeIf { it.getString("status") == "pending" }?.put("status", "cancelled")
                finish(chat, turn, "stopped")
            }
            ok(JSONObject().put("ok", true))
        }
        route(CHAT, "POST", "$API/approvals/(\\d+)") { c, m ->
            val msg = messages.firstOrNull { it.id == m.groupValues[1].toInt() && it.getString("role") == "approval" }
                ?: return@route error(404, "no such approval")
            if (msg.getString("status") != "pending") return@route error(409, "already ${msg.getString("status")}")
            val chat = chats.first { it.id == msg.getInt("chatId") }
            val turn = turns.getValue(chat.id)
            val body = c.json()
            val allow = body.optString("decision") == "allow"
            msg.put("status", if (allow) "allowed" else "denied").put("decidedBy", "you")
            body.optJSONObject("answers")?.let { msg.getJSONObject("approval").put("answers", it) }
            if (allow) {
                lastStep(turn).put("status", "running")
                chat.put("updatedAt", time())
            } else {
                lastStep(turn).put("status", "skipped")
                message(chat, "assistant", turn.action!!.denied)
                finish(chat, turn, "denied")
            }
            ok(JSONObject().put("message", msg))
        }
    }

    /** A route on one chat ("/api/code/chats/{id}" + [suffix]); 404 for an unknown chat. */
    private fun chatRoute(method: String, suffix: String, handle: (StubBackend.Call, JSONObject) -> MockResponse) =
        route(CHAT, method, "$API/chats/(\\d+)$suffix") { c, m ->
            val chat = chats.firstOrNull { it.id == m.groupValues[1].toInt() } ?: return@route error(404, "no such chat")
            handle(c, chat)
        }

    // ---- the stand-in agent ---------------------------------------------------------------------
    private fun time(minutes: Long = 0) = OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(minutes).format(TIME)

    private fun newChat(mode: String) = JSONObject().put("id", nextId++).put("mode", mode)
        .put("updatedAt", time()).also { chats.add(it) }

    private fun message(chat: JSONObject, role: String, text: String) = JSONObject().put("id", nextId++)
        .put("chatId", chat.id).put("role", role).put("text", text).put("status", "done").put("createdAt", time())
        .also { messages.add(it); chat.put("updatedAt", time()) }

    private val JSONObject.id get() = getInt("id")

    private fun own(chat: JSONObject) = messages.filter { it.getInt("chatId") == chat.id }

    private fun step(title: String, status: String) = JSONObject().put("title", title).put("status", status)

    private fun lastStep(turn: Turn): JSONObject = turn.you.getJSONArray("steps").let { it.getJSONObject(it.length() - 1) }

    private fun summary(chat: JSONObject) =
        JSONObject(chat.toString()).put("lastMessage", own(chat).lastOrNull() ?: JSONObject.NULL)
            .put("running", chat.id in turns).put("approvalsWaiting", own(chat).count { it.getString("status") == "pending" })

    private fun send(chat: JSONObject, text: String): JSONObject {
        if (!chat.has("title")) chat.put("title", text.take(40))
        val mode = chat.getString("mode")
        val you = message(chat, "you", text).put("status", "running").put("mode", mode)
            .put("steps", JSONArray().put(step("Read the request", "running")))
        turns[chat.id] = Turn(you, action(text, mode))
        return you
    }

    /** The agent's next step in the chat's turn: none while it waits for you. */
    private fun tick(chat: JSONObject) {
        val turn = turns[chat.id] ?: return
        if (turn.approval?.getString("status") == "pending") return
        lastStep(turn).put("status", "done")
        val action = turn.action
        val steps = turn.you.getJSONArray("steps")
        if (turn.phase++ > 0) {
            message(chat, "assistant", turn.approval?.let { action!!.done(it.getJSONObject("approval")) } ?: plain(turn.you))
            finish(chat, turn, "done")
        } else if (action == null) {
            steps.put(step("Write the answer", "running"))
        } else {
            val approval = message(chat, "approval", action.approval.getString("title")).put("approval", action.approval)
            if (action.asks) approval.put("status", "pending")
            else approval.put("status", "allowed").put("decidedBy", "${MODES[chat.getString("mode")]} mode")
            turn.approval = approval
            steps.put(step(action.step, if (action.asks) "pending" else "running").put("approval", "${approval.id}"))
        }
        chat.put("updatedAt", time())
    }

    private fun finish(chat: JSONObject, turn: Turn, status: String) {
        turn.you.put("status", status)
        turns.remove(chat.id)
        chat.put("updatedAt", time())
    }

    private fun plain(you: JSONObject): String {
        val text = you.getString("text")
        return "In ${MODES[you.getString("mode")]} mode I read \"$text\" (${text.split(Regex("\\s+")).size} words): " +
            "nothing in $DIR needs to run or change for it."
    }

    /** What the agent proposes for [text] in [mode], or null when it only answers. */
    private fun action(text: String, mode: String): Action? {
        val lower = text.lowercase()
        val flagged = Regex("\\b(rm|sudo|push|delete|drop)\\b") in lower
        val choose = Regex("\\b(choose|pick|which)\\b") in lower
        val command = Regex("\\b(run|test)\\b") in lower
        val edit = Regex("\\b(change|edit|fix)\\b") in lower
        val cmd = Regex("\\brun\\s+(.+)", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1) ?: "./gradlew test"
        val path = Regex("[\\w/-]+\\.[A-Za-z]{1,5}\\b").find(text)?.value ?: "README.md"
        fun approval(tool: String, title: String) = JSONObject().put("tool", tool).put("title", title)
        return when {
            choose -> {
                val cut = text.indexOf(':').takeIf { it >= 0 } ?: text.indexOf(',')
                val options = text.substring(cut + 1).split(Regex(",|\\bor\\b|\\band\\b"))
                    .map { it.trim(' ', '?', '.', '!') }.filter { it.isNotEmpty() }
                    .takeIf { cut >= 0 && it.size > 1 } ?: listOf("Go ahead", "Hold off")
                val multi = Regex("\\b(ones|several|multiple|any)\\b") in lower
                val question = if (multi) "Which ones should I use?" else "Which one should I use?"
                val q = JSONObject().put("question", question).put("header", text.take(maxOf(cut, 0)).ifBlank { "Choice" })
                    .put("multiSelect", multi)
                    .put("options", JSONArray(options.mapIndexed { i, o -> JSONObject().put("label", o).put("description", "choice ${i + 1} of ${options.size}") }))
                Action(approval("ask_user_question", "A choice for you").put("questions", JSONArray().put(q)), true, "Ask you to choose",
                    { a -> "Going with ${a.optJSONObject("answers")?.optString(question)}." }, "Okay, I won't pick one.")
            }
            mode == "plan" -> {
                val work = if (command) "Run `$cmd` in $DIR" else if (edit) "Edit $path" else "Make the change \"$text\""
                Action(approval("exit_plan_mode", "Plan for \"${text.take(40)}\"")
                    .put("detail", "1. Read the files \"$text\" touches\n2. $work\n3. Report what changed"), true, "Propose a plan",
                    { "Plan approved: I'll start with step 1 and then $work." }, "Okay, I'll keep to reading.")
            }
            command -> Action(approval("run_shell_command", "Run a command").put("command", cmd).put("directory", DIR),
                mode != "auto" || flagged, "Run $cmd", { "Ran `$cmd` in $DIR: exit code 0." }, "Okay, I didn't run `$cmd`.")
            edit -> {
                val m = Regex("\\b(?:change|edit|fix)\\s+(.+?)\\s+(?:to|into)\\s+(.+)", RegexOption.IGNORE_CASE).find(text)
                val old = m?.groupValues?.get(1)
                val new = m?.groupValues?.get(2)?.removeSuffix(" in $path") ?: "// done: $text"
                Action(approval("edit_file", "Edit $path").put("paths", JSONArray().put("$DIR/$path"))
                    .put("diff", JSONObject().put("path", path).put("oldText", old ?: JSONObject.NULL).put("newText", new)),
                    mode == "ask" || (mode == "auto" && flagged), "Edit $path",
                    { "Edited $path: ${old?.let { "\"$it\" is now " } ?: "added "}\"$new\"." }, "Okay, I left $path unchanged.")
            }
            else -> null
        }
    }
}
