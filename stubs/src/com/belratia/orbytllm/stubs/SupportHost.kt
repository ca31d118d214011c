package com.belratia.orbytllm.stubs

import com.belratia.orbytllm.stubs.StubBackend.SUPPORT
import com.belratia.orbytllm.stubs.StubBackend.error
import com.belratia.orbytllm.stubs.StubBackend.ok
import com.belratia.orbytllm.stubs.StubBackend.route
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for support.example/api (SupportApi): the support inbox. Emails live in memory with
 * their chains (the customer's incoming mail and the team's outgoing replies) and read state,
 * newest first and paged by the "before" id; mark-read changes the state the unread count is
 * counted from, and the recommended reply is composed from the email (null for one that a test
 * marks as having none yet). All seeded by reset().
 */
object SupportHost : StubBackend.Area {
    override val name = "support"

    private const val API = "/api/support/emails"
    private const val TEAM = "support@orbyt.example"

    /** Newest first. */
    private val emails = mutableListOf<JSONObject>()

    private val customers = listOf("Maya Chen", "Tomas Ortega", "Priya Nair", "Jonas Weber", "Aisha Bello", "Liam Byrne")

    /** Subject (with the ticket number), what the customer says, the question, the follow-up question. */
    private val topics = listOf(
        listOf("Refund for order %d", "I was charged twice for order %d.", "Can I get the second charge refunded?",
            "How long does the refund take to reach my card?"),
        listOf("Can't log in to account %d", "Since the last update the app says my password is wrong.",
            "How do I reset it?", "Why does the reset link expire so fast?"),
        listOf("Where is order %d?", "Order %d was due on Monday and hasn't arrived.", "Where is my parcel now?",
            "Can you send it to my office instead?"),
        listOf("Cancel subscription %d", "I no longer need the Pro plan on subscription %d.",
            "Will I be billed again next month?", "Do I keep my saved chats after cancelling?"),
        listOf("VAT invoice for order %d", "Our accounts team needs a VAT invoice for order %d.",
            "Can you send it to this address?", "Can the invoice show our company name?"),
    )

    override fun reset() {
        emails.clear()
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        for (id in 1060L downTo 1001L) {
            val name = customers[(id % customers.size).toInt()]
            val address = name.lowercase().replace(' ', '.') + "@mail.example"
            val (subject, says, asks, followUp) = topics[(id % topics.size).toInt()].map { it.format(40000 + id) }
            val at = now.minus((1060 - id) * 53, ChronoUnit.MINUTES)
            fun msg(out: Boolean, body: String, minutes: Long) = JSONObject().put("direction", if (out) "out" else "in")
                .put("fromName", if (out) "Orbyt support" else name).put("fromAddress", if (out) TEAM else address)
                .put("to", if (out) address else TEAM).put("subject", if (out) "Re: $subject" else subject)
                .put("body", body).put("date", at.minus(minutes, ChronoUnit.MINUTES).toString())
            val chain = JSONArray().put(msg(false, "$says $asks", if (id % 2 == 0L) 40 else 0))
            // Every other email has had a reply from the team and a follow-up from the customer.
            if (id % 2 == 0L) {
                chain.put(msg(true, "Hi ${name.substringBefore(' ')}, thanks for writing. We're looking into it.", 20))
                chain.put(msg(false, "Thanks. $followUp", 0))
            }
            val last = chain.getJSONObject(chain.length() - 1).getString("body")
            emails.add(JSONObject().put("id", id).put("fromName", name).put("fromAddress", address).put("subject", subject)
                .put("summary", last).put("receivedAt", at.toString()).put("read", id % 3 == 0L).put("chain", chain))
        }
    }

    override fun control(cmd: String, arg: String?): String? = when (cmd) {
        "unread" -> unread().toString()
        "email" -> find(arg!!.toLong())?.toString()
        "noReply" -> find(arg!!.toLong())?.put("noReply", true)?.toString()
        else -> null
    }

    override fun routes() {
        route(SUPPORT, "GET", API) { c, _ ->
            val before = c.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
            val limit = c.query("limit")?.toIntOrNull() ?: 50
            val rest = emails.filter { it.getLong("id") < before }
            ok(JSONObject().put("emails", JSONArray(rest.take(limit).map(::summary)))
                .put("unread", unread()).put("hasMore", rest.size > limit))
        }
        route(SUPPORT, "GET", "$API/(\\d+)") { _, m ->
            val e = find(m.groupValues[1].toLong()) ?: return@route error(404, "no such email")
            ok(JSONObject().put("email", summary(e).put("chain", e.getJSONArray("chain")).put("recommendedReply", if (e.optBoolean("noReply")) JSONObject.NULL else reply(e))))
        }
        route(SUPPORT, "POST", "$API/(\\d+)/read") { _, m ->
            val e = find(m.groupValues[1].toLong()) ?: return@route error(404, "no such email")
            e.put("read", true)
            ok(JSONObject().put("ok", true).put("unread", unread()))
        }
    }

    private fun find(id: Long) = emails.firstOrNull { it.getLong("id") == id }

    private fun unread() = emails.count { !it.getBoolean("read") }

    private fun summary(e: JSONObject) =
        JSONObject(e, arrayOf("id", "fromName", "fromAddress", "subject", "summary", "receivedAt", "read"))

    /** The stand-in's recommended reply: to the sender by first name, on the subject, taking up the last question asked. */
    private fun reply(e: JSONObject): String {
        val chain = e.getJSONArray("chain")
        val lastIn = (chain.length() - 1 downTo 0).map { chain.getJSONObject(it) }.first { it.getString("direction") == "in" }
        val body = lastIn.getString("body")
        val ask = Regex("[^.?!]*\\?").findAll(body).lastOrNull()?.value?.trim() ?: body.substringBefore('.').trim()
        return "Hi ${e.getString("fromName").substringBefore(' ')},\n\nThanks for your email about " +
            "\"${e.getString("subject")}\". You asked: \"$ask\" We're on it and will answer that within one " +
            "working day.\n\nBest regards,\nOrbyt support"
    }
}
