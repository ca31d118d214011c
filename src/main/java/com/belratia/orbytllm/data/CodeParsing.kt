/*
 * Turns server JSON into status, chat and message models. message parses the steps and an optional
 * approval, including its questions, diff and answers, and chat reuses message for its last
 * message. Missing fields get defaults rather than throwing, except ids.
 */
package com.belratia.orbytllm.data

import org.json.JSONArray
import org.json.JSONObject

/** Parsing helpers turning the server's JSON wire shapes into models. */
object CodeParsing {
    /**
     * JSON null, a missing key and an empty string all yield null, but a whitespace-only value
     * still passes.
     */
    private fun str(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k, "").ifEmpty { null }
    /**
     * Skips blank entries, and a null array gives an empty list.
     */
    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optString(it, "").ifBlank { null } }

    /**
     * codeEnabled and pendingCode stay null when the key is missing or JSON null, so callers can tell
     * unknown from false or zero.
     */
    fun status(o: JSONObject) = CodeStatus(
        online = o.optBoolean("online", false),
        state = str(o, "state") ?: "unknown",
        codeEnabled = if (o.has("codeEnabled") && !o.isNull("codeEnabled")) o.optBoolean("codeEnabled") else null,
        pendingCode = if (o.has("pendingCode") && !o.isNull("pendingCode")) o.optInt("pendingCode") else null
    )

    /**
     * getLong throws if id is missing, and an unknown or absent mode becomes ASK via CodeMode.of.
     */
    fun chat(o: JSONObject) = CodeChat(
        id = o.getLong("id"),
        title = str(o, "title"),
        mode = CodeMode.of(str(o, "mode")),
        updatedAt = str(o, "updatedAt"),
        lastMessage = o.optJSONObject("lastMessage")?.let { message(it) },
        running = o.optBoolean("running", false),
        approvalsWaiting = o.optInt("approvalsWaiting", 0)
    )

    /**
     * Non-object entries are dropped, and a step with no status counts as pending.
     */
    private fun steps(a: JSONArray?): List<CodeStep> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let { CodeStep(str(it, "title") ?: "", str(it, "status") ?: "pending", str(it, "approval")) }
        }

    /**
     * Non-object entries are dropped. A missing header becomes a one-based label, e.g. the entry
     * at index 0 gets "Question 1", and missing options give an empty list.
     */
    private fun questions(a: JSONArray?): List<CodeQuestion> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let { q ->
                CodeQuestion(
                    str(q, "question") ?: "", str(q, "header") ?: "Question ${i + 1}",
                    q.optBoolean("multiSelect", false),
                    q.optJSONArray("options")?.let { opts ->
                        (0 until opts.length()).mapNotNull { j ->
                            opts.optJSONObject(j)?.let { CodeOption(str(it, "label") ?: "", str(it, "description") ?: "") }
                        }
                    } ?: emptyList()
                )
            }
        }

    /**
     * Answers keep every key of the answers object as a string, and a missing answers object gives
     * an empty map.
     */
    private fun approval(o: JSONObject) = CodeApproval(
        tool = str(o, "tool") ?: "tool",
        title = str(o, "title") ?: "",
        command = str(o, "command"),
        directory = str(o, "directory"),
        paths = strings(o.optJSONArray("paths")),
        diff = o.optJSONObject("diff")?.let { d -> CodeDiff(str(d, "path"), str(d, "oldText"), str(d, "newText")) },
        detail = str(o, "detail"),
        questions = questions(o.optJSONArray("questions")),
        answers = o.optJSONObject("answers")?.let { a -> a.keys().asSequence().associateWith { a.optString(it, "") } } ?: emptyMap()
    )

    /**
     * Only id is mandatory, and a missing chatId becomes 0. When mode is absent it stays null
     * instead of defaulting to ASK as in chat.
     */
    fun message(o: JSONObject): CodeMessage {
        return CodeMessage(
            id = o.getLong("id"),
            chatId = o.optLong("chatId"),
            role = str(o, "role") ?: "assistant",
            text = str(o, "text") ?: "",
            status = str(o, "status") ?: "done",
            mode = str(o, "mode")?.let { CodeMode.of(it) },
            steps = steps(o.optJSONArray("steps")),
            approval = o.optJSONObject("approval")?.let { approval(it) },
            decidedBy = str(o, "decidedBy"),
            error = str(o, "error"),
            createdAt = str(o, "createdAt")
        )
    }
}
