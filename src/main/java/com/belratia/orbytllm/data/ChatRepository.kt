package com.belratia.orbytllm.data

import android.content.Context
import com.belratia.orbytllm.Fcm
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Bot kinds.
const val BOT_BASE = "base"
/**
 * String constants, not an enum; only these two bot kinds are defined.
 */
const val BOT_SPATIAL = "spatial"

/**
 * Chat session state, backed by the Room store.
 *
 * The active conversation's messages are a filtered view of every stored row; the
 * last conversation id is restored from the store on start.
 */
object ChatRepository {

    /**
     * Every coroutine here runs on the main dispatcher, so the plain vars below are only changed
     * on that thread inside these coroutines. SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var started = false
    private var dao: ChatDao? = null
    private var feedbackDao: ChatFeedbackDao? = null

    private var convId: String? = null
    private var allRows: List<ChatMessageEntity> = emptyList()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /** Star ratings keyed by turn id, mirrored from the local feedback store. */
    private val _feedback = MutableStateFlow<Map<Int, ChatFeedbackEntity>>(emptyMap())
    val feedback: StateFlow<Map<Int, ChatFeedbackEntity>> = _feedback.asStateFlow()

    /** The trained persona answering right now (from chat status), or null → base model. */
    private val _active = MutableStateFlow<ActivePersona?>(null)
    val active: StateFlow<ActivePersona?> = _active.asStateFlow()

    /** The bots you can talk as, filled from chat status. */
    private val _bots = MutableStateFlow<List<BotChoice>>(emptyList())
    val bots: StateFlow<List<BotChoice>> = _bots.asStateFlow()

    /** The bot you're talking as; starts as the base model. */
    private val _bot = MutableStateFlow(BOT_BASE)
    val bot: StateFlow<String> = _bot.asStateFlow()
    fun selectBot(id: String) { _bot.value = id }

    fun start(context: Context) {
        if (started) return
        started = true
        // This only needs the network, not the DAOs, so it can start before they exist.
        refreshActive()
        dao = ChatDb.get(context).chatDao()
        feedbackDao = ChatFeedbackDb.get(context).feedbackDao()
        scope.launch {
            // Resume the newest stored conversation. An empty store gets a fresh id.
            convId = dao!!.lastConversationId() ?: UUID.randomUUID().toString()
            // This collect never completes. Each emission replaces allRows and refilters the
            // current conversation.
            dao!!.all().collect { rows ->
                allRows = rows
                recompute()
            }
        }
        scope.launch {
            feedbackDao!!.all().collect { rows ->
                _feedback.value = rows.associateBy { it.turnId }
            }
        }
        // This must run after feedbackDao is set, or resyncUnsent returns at once.
        resyncUnsent()
    }

    /**
     * Push local feedback the server hasn't acknowledged yet. A successful ack marks the
     * row synced, so it stops retrying; a failed push just stays unsynced.
     */
    fun resyncUnsent() {
        val fb = feedbackDao ?: return
        scope.launch {
            for (e in fb.unsynced()) {
                val ok = try {
                    // A stored null context is sent as an empty JSON array.
                    DatasetApi.submitChatFeedback(
                        e.turnId, e.userMessage, e.botReply, e.context ?: "[]", e.rating,
                        e.why, e.correction, e.mood, e.reject, e.scope, e.persona,
                    )
                } catch (ex: Exception) {
                    // A thrown push counts as a failure, and the loop goes on to the next row.
                    false
                }
                if (ok) fb.upsert(e.copy(synced = true))
            }
        }
    }

    private fun recompute() {
        val cid = convId
        _messages.value = allRows
            .filter { it.conversationId == cid }
            .map { it.toUi() }
    }

    /** Start a fresh thread. */
    fun newChat() {
        // A new id matches no stored rows, so messages becomes empty until the first send.
        convId = UUID.randomUUID().toString()
        recompute()
    }

    fun refreshActive() {
        scope.launch {
            // Failures are swallowed, so the previous persona and bot list stay as they were.
            runCatching {
                val s = DatasetApi.chatStatus()
                _active.value = s.persona?.let { ActivePersona(it, s.personaName ?: it) }
                _bots.value = s.bots
                // Forget a bot that was retired since you picked it; fall back to base.
                if (s.bots.isNotEmpty() && s.bots.none { it.id == _bot.value }) _bot.value = BOT_BASE
            }
        }
    }

    /**
     * Persist a star rating locally, then push it. On success the row is marked synced;
     * on failure it stays unsynced and is retried by [resyncUnsent].
     */
    fun submitFeedback(
        turnId: Int,
        userMessage: String,
        botReply: String,
        contextJson: String,
        rating: Int,
        why: String,
        correction: String,
        mood: String,
        reject: Boolean,
        scope: String,
        personaSlug: String?,
        onDone: (pushed: Boolean) -> Unit,
    ) {
        // With no store yet, nothing is saved and the caller is told it was not pushed.
        val fb = feedbackDao ?: return onDone(false)
        this.scope.launch {
            // The row is stored as unsynced before the push, so a failed push or a kill
            // mid-request still leaves it for resyncUnsent to retry.
            fb.upsert(
                feedbackRow(turnId, userMessage, botReply, contextJson, rating, why, correction,
                    mood, reject, scope, personaSlug, synced = false),
            )
            val ok = try {
                DatasetApi.submitChatFeedback(
                    turnId, userMessage, botReply, contextJson, rating, why, correction,
                    mood, reject, scope, personaSlug,
                )
            } catch (e: Exception) {
                false
            }
            if (ok) {
                // The row is rebuilt with synced set and updatedAt stamped again.
                fb.upsert(
                    feedbackRow(turnId, userMessage, botReply, contextJson, rating, why, correction,
                        mood, reject, scope, personaSlug, synced = true),
                )
            }
            onDone(ok)
        }
    }

    private fun feedbackRow(
        turnId: Int, userMessage: String, botReply: String, context: String?,
        rating: Int, why: String, correction: String, mood: String, reject: Boolean,
        scope: String, persona: String?, synced: Boolean,
    ) = ChatFeedbackEntity(
        turnId = turnId, userMessage = userMessage, botReply = botReply, context = context,
        rating = rating, why = why, correction = correction, mood = mood, reject = reject,
        updatedAt = System.currentTimeMillis(), synced = synced, scope = scope, persona = persona,
    )

    fun send(text: String) {
        val d = dao ?: return
        scope.launch {
            d.insert(
                ChatMessageEntity(
                    conversationId = convId, text = text, isUser = true,
                    createdAt = System.currentTimeMillis(),
                )
            )
            _sending.value = true
            val botRow = try {
                val r = DatasetApi.sendChatMessage(text, convId, null, token = Fcm.token,
                    bot = _bot.value)
                // botEntity reads convId when it is called, so the reply row is stored under the
                // id the server returned.
                convId = r.conversationId // adopt the (new or confirmed) conversation
                // Retry any unsynced feedback now that the server answered.
                resyncUnsent()
                // A pending reply keeps its turn id but is flagged failed. Any other non-answer,
                // including an answer with a blank reply, is failed with no turn id.
                when {
                    r.status == "answered" && !r.reply.isNullOrBlank() ->
                        botEntity(r.reply, r.turnId, false)
                    r.status == "pending" ->
                        botEntity("The model is offline right now — try again in a bit.", r.turnId, true)
                    else -> botEntity(r.error ?: "(no reply)", null, true)
                }
            } catch (e: Exception) {
                // Network and parse errors become a failed bot row instead of escaping, so the row
                // is inserted and sending is reset.
                botEntity("Couldn't reach the model: ${e.message}", null, true)
            }
            d.insert(botRow)
            _sending.value = false
        }
    }

    /** A bot-side row stamped with the persona active when it was stored (or none for base). */
    private fun botEntity(text: String, turnId: Int? = null, failed: Boolean = false) =
        ChatMessageEntity(
            conversationId = convId, text = text, isUser = false,
            turnId = turnId, isFailed = failed, createdAt = System.currentTimeMillis(),
            persona = _active.value?.slug,
        )

    private fun ChatMessageEntity.toUi() =
        ChatMessage(text, isUser, turnId, failed = isFailed, persona = persona)
}
