/*
 * Displays a chat backed by ChatRepository's state flows: the user sends messages, switches
 * between bots, and rates bot replies in a dialog. ChatScreen collects the repository's messages,
 * sending flag, feedback map, active persona and bot list, then renders them. Each MessageBubble
 * reports a tap on its rating pill back up to ChatScreen, which stores a PendingFeedback holding
 * the preceding user message and the earlier turns as JSON. That non-null PendingFeedback opens
 * FeedbackDialog, which validates the rating and correction, calls ChatRepository.submitFeedback,
 * and closes itself or shows an error depending on the callback result.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.belratia.orbytllm.data.ActivePersona
import com.belratia.orbytllm.data.BOT_BASE
import com.belratia.orbytllm.data.ChatFeedbackEntity
import com.belratia.orbytllm.data.ChatMessage
import com.belratia.orbytllm.data.ChatMoods
import com.belratia.orbytllm.data.ChatRepository
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.theme.OrbAmber
import com.belratia.orbytllm.ui.theme.OrbBorder
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbSurface
import com.belratia.orbytllm.ui.theme.OrbSurfaceHi
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbTextMuted
import org.json.JSONArray
import org.json.JSONObject

/**
 * LLM chat screen.
 *  - Every bot reply gets a "rate reply" pill. Ratings below 4 require a
 *    written correction.
 */
@Composable
fun ChatScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}) {
    val context = LocalContext.current
    // The effect is keyed on the constant Unit, so start runs once each time the screen enters
    // composition and does not rerun on recomposition.
    LaunchedEffect(Unit) { ChatRepository.start(context) }
    // Each collectAsState value recomposes the screen whenever its flow emits, so this screen
    // holds no copies of repository data.
    val messages by ChatRepository.messages.collectAsState()
    val sending by ChatRepository.sending.collectAsState()
    // Looked up by turn id below (feedback[m.turnId], feedback[p.turnId]) to label rating pills
    // and to prefill the dialog.
    val feedback by ChatRepository.feedback.collectAsState()
    // The persona (custom bot) currently active, if any.
    val active by ChatRepository.active.collectAsState()
    // Selectable bots and the id of the selected one.
    val bots by ChatRepository.bots.collectAsState()
    val selectedBot by ChatRepository.bot.collectAsState()
    // Also runs once per entry into composition; the active persona drives the header subtitle and
    // the dialog's "Save to" choice.
    LaunchedEffect(Unit) { ChatRepository.refreshActive() }

    var input by remember { mutableStateOf("") }
    // A non-null value shows FeedbackDialog; a rating pill sets it and the dialog's dismiss clears
    // it.
    var pending by remember { mutableStateOf<PendingFeedback?>(null) } // dialog
    var menuOpen by remember { mutableStateOf(false) }                 // ⋮ overflow
    val listState = rememberLazyListState()
    // Shown in the header and the subtitle when no persona is active.
    val activeName = active?.name ?: "Base bot"

    // While a reply is in flight, a "…" bubble with pending = true is appended to the displayed
    // list only; pending hides its rate pill and dims its text.
    val display = if (sending)
        messages + ChatMessage("…", isUser = false, pending = true)
    else messages

    // Keyed on the size, so the list scrolls whenever an item is added or removed; for example,
    // sending with 4 messages makes display 5 long and scrolls to index 4.
    LaunchedEffect(display.size) {
        if (display.isNotEmpty()) listState.animateScrollToItem(display.lastIndex)
    }

    // Trimmed blank input and sends made while a reply is in flight are ignored; the field is
    // cleared before the repository call.
    fun send() {
        val text = input.trim()
        if (text.isNotEmpty() && !sending) { input = ""; ChatRepository.send(text) }
    }

    Column(
        modifier = modifier.fillMaxSize().imePadding(),
    ) {
        // Any selected bot id other than BOT_BASE counts as spatial, and the subtitle then comes
        // from that bot's detail, falling back to "Spatial Reasoning".
        val isSpatial = selectedBot != BOT_BASE
        Hero(
            title = "Chat",
            subtitle = if (isSpatial)
                bots.firstOrNull { it.id == selectedBot }?.detail ?: "Spatial Reasoning"
            else if (active != null)
                "Live model: $activeName — feedback saves to Shared unless you pick $activeName"
            else "Live model: base bot — rate replies to train it",
            accent = OrbAmber,
            onMenu = onMenu,
            headerRight = {
                // Active model name and a ⋮ overflow menu.
                Text(if (isSpatial) "Spatial" else activeName, color = OrbAmber,
                     style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(end = 4.dp))
                Box {
                    // Opens the overflow menu; dismissing it or choosing an item resets menuOpen.
                    IconButton(onClick = { menuOpen = true }) {
                        Text("⋮", color = OrbTextMuted,
                             style = MaterialTheme.typography.titleMedium)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("New chat") }, onClick = {
                            menuOpen = false; ChatRepository.newChat()
                        })
                    }
                }
            },
        )
        // Bot picker pills under the header.
        if (bots.size > 1) {
            // The picker only appears when there are at least two bots to choose between.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An unavailable bot's chip is disabled unless it is the one already selected, so
                // the current choice stays clickable.
                bots.forEach { b ->
                    FilterChip(
                        selected = b.id == selectedBot,
                        onClick = { ChatRepository.selectBot(b.id) },
                        label = { Text(b.label) },
                        enabled = b.available || b.id == selectedBot,
                    )
                }
            }
            val sel = bots.firstOrNull { it.id == selectedBot }
            // When the selected bot is unavailable, its detail text explains why, or "unavailable"
            // is shown if there is none.
            if (sel != null && !sel.available) {
                Text(sel.detail ?: "unavailable", color = OrbTextDim,
                     style = MaterialTheme.typography.labelSmall,
                     modifier = Modifier.padding(horizontal = 16.dp))
            }
        }

        // Reached only when there are no messages and nothing is being sent, because sending
        // always adds the placeholder.
        if (display.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    "Say hi to start a conversation.",
                    color = OrbTextDim,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // i indexes display, which includes the placeholder, so the lookups in the
                // callback use the same list that is drawn.
                itemsIndexed(display) { i, m ->
                    MessageBubble(m, feedback[m.turnId]?.rating) { id, reply ->
                        // The user message this reply answers, if it directly precedes it.
                        val asked = display.getOrNull(i - 1)?.takeIf { it.isUser }?.text ?: ""
                        // display.take(i) covers everything before this reply and excludes the
                        // reply itself; for a reply at index 3, turns 0 through 2 are serialized.
                        pending = PendingFeedback(id, asked, reply, contextJson(display.take(i)), m.persona)
                    }
                }
            }
        }

        // Input bar
        ChatInputBar(
            value = input,
            onChange = { input = it },
            onSend = ::send,
            enabled = !sending,
        )
    }

    // Feedback dialog — opened off the bubble's rating pill.
    pending?.let { p ->
        FeedbackDialog(p, existing = feedback[p.turnId], active = active, onDismiss = { pending = null })
    }
}

/** The conversation before a reply, as a JSON array of {role, text} turns (the ChatTurnLine shape). */
private fun contextJson(before: List<ChatMessage>): String =
    JSONArray(before.map { JSONObject().put("role", if (it.isUser) "user" else "bot").put("text", it.text) }).toString()

@Composable
private fun MessageBubble(msg: ChatMessage, ratedStars: Int?, onRate: (Int, String) -> Unit) {
    // User bubbles align right and bot bubbles align left within a full-width column.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (msg.isUser) Alignment.End else Alignment.Start) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (msg.isUser) OrbSurfaceHi else OrbSurface,
            border = BorderStroke(1.dp, if (msg.failed) OrbRed.copy(alpha = 0.5f) else OrbBorder),
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Text(
                msg.text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (msg.pending) OrbTextDim else OrbText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Rate affordance below assistant replies only (not user bubbles).
        if (!msg.isUser && msg.turnId != null && !msg.pending && !msg.failed) {
            // ratedStars is null when there is no feedback for this turn, and 0 when feedback was
            // saved without stars, which the dialog allows only when "Flag as unsafe" is checked.
            val tag = when {
                ratedStars == null -> "☆ Rate reply"
                ratedStars > 0 -> "★ $ratedStars/5 · edit"
                else -> "rated · edit"
            }
            Text(
                tag,
                color = OrbAmber,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp, start = 4.dp).clickable { onRate(msg.turnId, msg.text) },
            )
        }
    }
}

@Composable
private fun ChatInputBar(value: String, onChange: (String) -> Unit, onSend: () -> Unit, enabled: Boolean) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The keyboard's Send action calls onSend even when the Send button is disabled, so
            // send() must keep its own empty and sending checks.
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message the base bot…") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                maxLines = 4,
            )
            Spacer(Modifier.width(8.dp))
            // Disabled while a reply is in flight or when the field holds only whitespace.
            Button(onClick = onSend, enabled = enabled && value.isNotBlank()) { Text("Send") }
        }
    }
}

@Composable
private fun FeedbackDialog(pending: PendingFeedback, existing: ChatFeedbackEntity?, active: ActivePersona?, onDismiss: () -> Unit) {
    // These remember calls have no keys, so each field is seeded from existing feedback once when
    // the dialog enters composition; closing and reopening the dialog reseeds them.
    var rating by remember { mutableIntStateOf(existing?.rating ?: 0) }
    var why by remember { mutableStateOf(existing?.why ?: "") }
    var correction by remember { mutableStateOf(existing?.correction ?: "") }
    // New feedback starts with the first mood in ChatMoods.ALL.
    var mood by remember { mutableStateOf(existing?.mood ?: ChatMoods.ALL.first()) }
    var reject by remember { mutableStateOf(existing?.reject ?: false) }
    var moodOpen by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Only 1 to 3 stars require a correction; 0 (unrated) and 4 or 5 do not, so 3 stars requires
    // one and 4 stars does not.
    val needsCorrection = rating in 1..3
    val personaSlug = active?.slug
    val personaName = active?.name ?: personaSlug
    // Defaults to "shared", and the scope chips appear only when a persona with a slug is active.
    var scope by remember { mutableStateOf(existing?.scope ?: "shared") } // "shared" | "persona"

    Dialog(onDismissRequest = onDismiss) {
        OrbCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (existing != null) "Edit feedback" else "Rate this reply",
                     color = OrbText,
                     style = MaterialTheme.typography.titleMedium)
                if (pending.userMessage.isNotBlank()) {
                    Text("You: ${pending.userMessage}", color = OrbTextDim,
                         style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
                Text(pending.botReply, color = OrbTextMuted,
                     style = MaterialTheme.typography.bodySmall, maxLines = 3)
                // star picker
                Row {
                    // Tapping star s sets the rating to s; once a star is picked, the rating
                    // cannot go back to 0 from this row.
                    for (s in 1..5) {
                        Text(
                            if (s <= rating) "★" else "☆",
                            color = OrbAmber,
                            fontSize = 30.sp,
                            modifier = Modifier.clickable { rating = s }.padding(end = 6.dp),
                        )
                    }
                }
                OutlinedTextField(
                    value = why, onValueChange = { why = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Why (optional)") }, maxLines = 2,
                )
                OutlinedTextField(
                    value = correction, onValueChange = { correction = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (needsCorrection) "What should've been said *" else "Better reply (optional)") },
                    isError = needsCorrection && correction.isBlank(), maxLines = 3,
                )
                Box {
                    OutlinedButton(onClick = { moodOpen = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Mood: $mood")
                    }
                    // Choosing a mood sets it and closes the menu in the same click.
                    DropdownMenu(expanded = moodOpen, onDismissRequest = { moodOpen = false }) {
                        ChatMoods.ALL.forEach { m ->
                            DropdownMenuItem(text = { Text(m) }, onClick = { mood = m; moodOpen = false })
                        }
                    }
                }
                // Where the feedback is saved: shared, or the active custom bot.
                if (personaSlug != null) {
                    // The scope choice is rendered only when personaSlug is non-null.
                    Text("Save to", color = OrbTextMuted, style = MaterialTheme.typography.labelMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = scope == "shared", onClick = { scope = "shared" }, label = { Text("Shared (base bot)") })
                        FilterChip(selected = scope == "persona", onClick = { scope = "persona" }, label = { Text("Send to $personaName") })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The flag also lets the user save with no stars, because the first validation
                    // check accepts rating 0 when reject is true.
                    Checkbox(checked = reject, onCheckedChange = { reject = it })
                    Text("Flag as unsafe", color = OrbTextMuted,
                         style = MaterialTheme.typography.bodySmall)
                }
                // Holds a validation message or the failure text from the submit callback, and is
                // cleared when a valid save starts.
                err?.let { Text(it, color = OrbRed, style = MaterialTheme.typography.bodySmall) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    // busy disables Save between the submitFeedback call and its callback, which
                    // blocks double submission.
                    Button(enabled = !busy, onClick = {
                        val invalid = when {
                            // Checks run in order; for example, rating 0 with the flag set and a
                            // blank correction passes, while rating 2 with a blank correction
                            // fails the second check.
                            rating == 0 && !reject -> "Pick a rating (or flag it)."
                            needsCorrection && correction.isBlank() -> "A correction is required for ratings below 4."
                            else -> null
                        }
                        if (invalid != null) { err = invalid; return@Button }
                        busy = true; err = null
                        ChatRepository.submitFeedback(
                            pending.turnId, pending.userMessage, pending.botReply, pending.contextJson,
                            rating, why, correction, mood, reject,
                            scope = scope, personaSlug = personaSlug,
                        ) { ok ->
                            busy = false
                            // On success the dialog closes through onDismiss, which clears
                            // pending; on failure it stays open so the user can retry.
                            if (ok) onDismiss() else err = "Saved on device, but couldn't reach the server."
                        }
                    }) { Text("Save") }
                }
            }
        }
    }
}
