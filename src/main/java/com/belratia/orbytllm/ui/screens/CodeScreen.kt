/*
 * The Code page: the coding agent's status and its chats (newest first), a new chat in a chosen
 * CodeMode, and one chat's view: its messages (ChatViewItemContent), a composer, Stop while a turn
 * runs, the mode switch, and a poll of the thread every second while a turn runs or an approval
 * waits. A code deep link's chat id opens that chat. With no moderation key, or one the server
 * rejects, the page shows KeyPrompt instead.
 */
package com.belratia.orbytllm.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.R
import com.belratia.orbytllm.data.CodeApi
import com.belratia.orbytllm.data.CodeChat
import com.belratia.orbytllm.data.CodeMessage
import com.belratia.orbytllm.data.CodeMode
import com.belratia.orbytllm.data.CodeStatus
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.Pill
import com.belratia.orbytllm.ui.StateLoading
import com.belratia.orbytllm.ui.StateMessage
import com.belratia.orbytllm.ui.UiState
import com.belratia.orbytllm.ui.theme.OrbBlue
import com.belratia.orbytllm.ui.theme.OrbGreen
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbTextMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The Code page; [openChat] (the chat a code push or intent names) opens that chat, else the chat list. */
@Composable
fun CodeScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}, openChat: Long? = null) {
    // A new deep-link chat id replaces the open chat; Back returns to the list.
    var chatId by remember(openChat) { mutableStateOf(openChat) }
    // null: the key is in place; false: no key stored; true: the server rejected the key.
    var keyPrompt by remember { mutableStateOf(if (ModerationApi.hasKey()) null else false) }
    // Remembered so both views get one stable callback; setting keyPrompt to true swaps them for
    // KeyPrompt with the rejected-key wording.
    val onUnauthorized: () -> Unit = remember { { keyPrompt = true } }
    Column(modifier.fillMaxSize().imePadding()) {
        // Copied into locals because delegated state can't be smart-cast; in the else branch id is
        // a non-null Long.
        val rejected = keyPrompt
        val id = chatId
        when {
            // While the prompt shows, ChatList and ChatView leave composition, so their remembered
            // state is dropped and they load afresh once the key is saved and keyPrompt is back to
            // null.
            rejected != null -> {
                Hero("Code", null, OrbBlue, onMenu)
                KeyPrompt(rejected) { keyPrompt = null }
            }
            id == null -> ChatList(onMenu, onUnauthorized) { chatId = it }
            else -> ChatView(id, onMenu, onUnauthorized) { chatId = null }
        }
    }
}

/** "Online · idle · Code on · 1 pending approval(s)"; the parts the server leaves out are left out. */
private fun statusLine(s: CodeStatus): String = listOfNotNull(
    if (s.online) "Online" else "Offline",
    s.state,
    s.codeEnabled?.let { if (it) "Code on" else "Code off" },
    s.pendingCode?.let { "$it pending approval(s)" },
).joinToString(" · ")

/**
 * The chat list shows the status line, offers New chat through ModePicker, and has one card per
 * chat that opens it through onOpen; Unauthorized from any call goes to onUnauthorized rather than
 * the error states.
 */
@Composable
private fun ChatList(onMenu: () -> Unit, onUnauthorized: () -> Unit, onOpen: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<CodeStatus?>(null) }
    var state by remember { mutableStateOf<UiState<List<CodeChat>>>(UiState.Loading) }
    var picking by remember { mutableStateOf(false) }
    // A State holder rather than a delegate, so it can be handed to ChatRowContent along with
    // reload; a failed load uses state instead.
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Loads on entry and on every bump of reload (refresh, a delete); while a chat runs, the bump
    // comes again after a second, so the list follows the turn.
    LaunchedEffect(reload.intValue) {
        // Bumping reload cancels and restarts this effect, so a manual refresh during the
        // one-second delay replaces the pending poll rather than adding one.
        try {
            status = CodeApi.status()
            // Largest updatedAt comes first; the id keys below keep each card with its chat when a
            // poll reorders them.
            state = UiState.Success(CodeApi.chats().sortedByDescending { it.updatedAt })
        } catch (e: CodeApi.Unauthorized) {
            onUnauthorized()
        } catch (e: Exception) {
            state = UiState.Error(e.message ?: "Network error")
        }
        // Polls only after a successful load with a running chat; a failed load or an idle list
        // ends the cycle until a manual refresh or Retry.
        if ((state as? UiState.Success)?.data.orEmpty().any { it.running }) {
            delay(1000)
            reload.intValue++
        }
    }

    // status keeps its last value when a load fails, so the accent is dim only until the first
    // status arrives, or while the status reports offline.
    Hero(
        title = "Code",
        subtitle = status?.let(::statusLine),
        accent = if (status?.online == true) OrbGreen else OrbTextDim,
        onMenu = onMenu,
        onRefresh = { reload.intValue++ },
        headerRight = { TextButton(onClick = { picking = !picking }) { Text("New chat") } },
    )
    error.value?.let { Text(it, color = OrbRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp)) }
    // Opening the created chat removes ChatList from composition, so picking is false again when
    // the list comes back.
    if (picking) {
        ModePicker { mode ->
            scope.launch {
                try {
                    // createChat yields the new chat's id, which opens at once; a failure leaves
                    // the picker open with the message above it.
                    onOpen(CodeApi.createChat(mode))
                } catch (e: CodeApi.Unauthorized) {
                    onUnauthorized()
                } catch (e: Exception) {
                    error.value = e.message
                }
            }
        }
    }
    when (val s = state) {
        UiState.Loading -> StateLoading("Loading chats…")
        is UiState.Error -> StateMessage(
            glyph = R.drawable.ic_help,
            title = "Couldn't reach the computer",
            body = s.message,
            accent = OrbRed,
            actionLabel = "Retry",
            onAction = { state = UiState.Loading; reload.intValue++ },
        )
        is UiState.Success -> if (s.data.isEmpty()) {
            StateMessage(R.drawable.ic_nav_code, "No chats yet", "Start one with New chat.", OrbBlue)
        } else {
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(
                    s.data.size,
                    key = ItemKeyLookup({ it.id }, s.data),
                    contentType = ContentTypeLookup(NullContentType, s.data),
                ) { i ->
                    val chat = s.data[i]
                    // ChatRowContent gets the same scope, onUnauthorized, error holder and reload
                    // counter that the list uses.
                    OrbCard(Modifier.fillMaxWidth().clickable(onClick = OpenChatAction(onOpen, chat))) {
                        ChatRowContent(chat, scope, onUnauthorized, error, reload)
                    }
                }
            }
        }
    }
}

/** The four modes, each with its label and help; tapping one starts a chat in it. */
@Composable
private fun ModePicker(onPick: (CodeMode) -> Unit) {
    OrbCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        CodeMode.entries.forEach { mode ->
            Column(Modifier.fillMaxWidth().clickable { onPick(mode) }.padding(horizontal = 14.dp, vertical = 10.dp)) {
                Pill(mode.label, modeColor(mode))
                Text(mode.help, color = OrbTextMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One chat's view. It is declared on ColumnScope so the message area can take weight(1f) between
 * the header and the composer. send and mode changes end by bumping refresh, which reloads status
 * and thread, and Stop and the message items are handed the same counter.
 */
@Composable
private fun ColumnScope.ChatView(chatId: Long, onMenu: () -> Unit, onUnauthorized: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var chat by remember { mutableStateOf<CodeChat?>(null) }
    var status by remember { mutableStateOf<CodeStatus?>(null) }
    var input by remember { mutableStateOf("") }
    // null until the thread first loads, which the body tells apart from an empty thread; a later
    // failed load keeps the last messages.
    val messages = remember { mutableStateOf<List<CodeMessage>?>(null) }
    val busy = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val list = messages.value
    // Only active messages count here; running swaps Send for Stop, adds " · running" and blocks
    // send, while the poll below also waits on pending approvals.
    val running = list.orEmpty().any { it.active }
    BackHandler(onBack = onBack)

    // Loads on entry and on every bump of refresh (send, stop, a decision, a mode change); while a
    // turn runs or an approval waits, the bump comes again after a second.
    LaunchedEffect(chatId, refresh.intValue) {
        // Keyed on chatId too, so another chat id reloads for that chat; a refresh bump also
        // cancels a pending one-second delay instead of stacking polls.
        try {
            status = CodeApi.status()
            // Each load replaces chat and messages wholesale, including what send appended
            // locally.
            val thread = CodeApi.thread(chatId)
            chat = thread.chat
            messages.value = thread.messages
        } catch (e: CodeApi.Unauthorized) {
            onUnauthorized()
        } catch (e: Exception) {
            // The earlier chat and messages stay on screen with the error above them; the failure
            // state shows only when nothing has loaded.
            error.value = e.message
        }
        // Decided on the messages held, not on this load's success, so polling goes on through a
        // failed load. Example: one message with role approval and status pending, and none
        // active, still polls every second.
        if (messages.value.orEmpty().any { it.active || (it.role == "approval" && it.status == "pending") }) {
            delay(1000)
            refresh.intValue++
        }
    }
    // Keyed on the count: it scrolls to the last message on first load and when messages are
    // added, but not when a poll changes them at the same count.
    LaunchedEffect(list?.size) { if (!list.isNullOrEmpty()) listState.animateScrollToItem(list.lastIndex) }

    fun send() {
        val text = input.trim()
        // Blank text or a running turn sends nothing and leaves the field as typed.
        if (text.isEmpty() || running) return
        input = ""
        scope.launch {
            try {
                // What send returns is appended at once, so it shows before the reload brings back
                // the server's thread.
                messages.value = messages.value.orEmpty() + CodeApi.send(chatId, text)
                error.value = null
            } catch (e: CodeApi.Unauthorized) {
                onUnauthorized()
            } catch (e: Exception) {
                error.value = e.message
            }
            // Bumped after success and failure alike, so the thread reloads and polling resumes if
            // a turn is active.
            refresh.intValue++
        }
    }

    // null until the thread loads; then there are no mode chips or help, the title falls back to
    // "New chat" and the accent to blue.
    val mode = chat?.mode
    Hero(
        title = chat?.title ?: "New chat",
        subtitle = mode?.let { it.label + if (running) " · running" else "" },
        accent = mode?.let(::modeColor) ?: OrbBlue,
        onMenu = onMenu,
        onRefresh = { refresh.intValue++ },
        headerRight = { TextButton(onClick = onBack) { Text("Back") } },
    )
    if (mode != null) {
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CodeMode.entries.forEach { m ->
                FilterChip(
                    selected = m == mode,
                    onClick = {
                        scope.launch {
                            try {
                                // Nothing changes locally; the selected chip moves only when the
                                // reload below brings back the new mode.
                                CodeApi.setMode(chatId, m)
                            } catch (e: CodeApi.Unauthorized) {
                                onUnauthorized()
                            } catch (e: Exception) {
                                error.value = e.message
                            }
                            refresh.intValue++
                        }
                    },
                    label = { Text(m.label) },
                )
            }
        }
        Text(mode.help, color = OrbTextDim, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 16.dp))
    }
    error.value?.let { Text(it, color = OrbRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp)) }
    // weight(1f) gives this box the height left above the composer and centers the loading,
    // failure and empty states in it.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        when {
            // Retry clears the error so the spinner shows again while refresh reloads.
            list == null -> if (error.value == null) StateLoading("Loading the chat…") else StateMessage(
                R.drawable.ic_help, "Couldn't load the chat", "Go back to the list, or try again.", OrbRed, "Retry",
            ) { error.value = null; refresh.intValue++ }
            list.isEmpty() -> Text("Send a message to start.", color = OrbTextDim, style = MaterialTheme.typography.bodyMedium)
            else -> {
                // Built each composition from the current list and state holders and called per
                // index with the item scope; rows are keyed by message id.
                val item = ChatViewItemContent(list, scope, messages, onUnauthorized, status, busy, error, refresh)
                val key = ChatViewItemsKey({ (it as CodeMessage).id }, list)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(
                        list.size,
                        key = { key(it)!! },
                        contentType = ChatViewItemsContentType(ChatViewItemsContentTypeDefault, list),
                    ) { i -> item(this, i) }
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Ask the agent…") },
            maxLines = 4,
        )
        Spacer(Modifier.width(8.dp))
        // While a turn runs, Stop takes Send's place.
        if (running) {
            // Stop goes through stopChatAndRefresh with the same onUnauthorized, error holder and
            // refresh counter as the other actions.
            Button(onClick = { scope.launch { stopChatAndRefresh(chatId, onUnauthorized, error, refresh) } }) { Text("Stop") }
        } else {
            Button(onClick = ::send, enabled = input.isNotBlank()) { Text("Send") }
        }
    }
}
