/*
 * Ask the moderation assistant: the threads, a new thread, deleting one, and an open thread's
 * messages under the composer. An answer arrives pending first; while the last message waits
 * for its answer, newer messages are polled every second with the `after` cursor. A preselected
 * device (ASK_ABOUT_ACCOUNT) shows that account's openers and starts the question about it; a
 * deep-linked thread opens directly. Asking with no thread open starts a new one.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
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
import com.belratia.orbytllm.data.ModMessage
import com.belratia.orbytllm.data.ModOpeners
import com.belratia.orbytllm.data.ModThread
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.Pill
import com.belratia.orbytllm.ui.theme.OrbAmber
import com.belratia.orbytllm.ui.theme.OrbBlue
import com.belratia.orbytllm.ui.theme.OrbGreen
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextMuted
import com.belratia.orbytllm.ui.theme.OrbViolet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AskScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}, threadId: Long? = null, deviceId: String? = null) {
    val scope = rememberCoroutineScope()
    var threads by remember { mutableStateOf<List<ModThread>>(emptyList()) }
    var openers by remember { mutableStateOf<ModOpeners?>(null) }
    // A new deep-link target (a thread, or an account to ask about) replaces the open thread.
    var open by remember(threadId, deviceId) { mutableStateOf(threadId) }
    var msgs by remember { mutableStateOf<List<ModMessage>>(emptyList()) }
    var draft by remember(deviceId) { mutableStateOf(deviceId?.let { "What has $it been posting?" } ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var keyPrompt by remember { mutableStateOf(!ModerationApi.hasKey()) }
    var reload by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    fun fail(e: Exception) {
        if (e is ModerationApi.Unauthorized) keyPrompt = true else error = e.message ?: "Network error"
    }
    fun act(block: suspend () -> Unit) {
        error = null
        busy = true
        scope.launch {
            try { block() } catch (e: Exception) { fail(e) } finally { busy = false }
        }
    }
    // The thread list with the preselected account's openers, or the open thread's messages and,
    // while its last message waits for an answer, newer ones every second.
    LaunchedEffect(open, deviceId, reload) {
        msgs = emptyList()
        try {
            val id = open
            if (id == null) {
                threads = ModerationApi.threads()
                openers = deviceId?.let { ModerationApi.openers(it) }
                return@LaunchedEffect
            }
            msgs = ModerationApi.messages(id)
            while (true) {
                delay(1000)
                if (msgs.lastOrNull()?.let { it.role == "user" || it.status == "pending" } != true) continue
                // Up to the last settled message the list stays; after it, the server's messages replace it.
                val settled = msgs.lastOrNull { it.status != "pending" }?.id ?: 0
                msgs = msgs.filter { it.id <= settled } + ModerationApi.messages(id, after = settled)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e)
        }
    }
    // The newest message stays in view; item 0 is "All threads", so the last message is at msgs.size.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size) }
    fun ask() {
        val text = draft.trim()
        act {
            val id = open ?: ModerationApi.createThread()
            val m = ModerationApi.ask(id, text)
            draft = ""
            if (open == id) msgs = (msgs + m).distinctBy { it.id } else open = id
        }
    }

    Column(modifier.fillMaxSize()) {
        Hero("Ask", open?.let { "Thread $it" } ?: "${threads.size} thread(s)", OrbBlue, onMenu, onRefresh = { reload++ }) {
            TextButton(onClick = { act { open = ModerationApi.createThread() } }, enabled = !busy) { Text("New thread") }
        }
        error?.let { Text(it, color = OrbRed, modifier = Modifier.padding(horizontal = 16.dp)) }
        if (keyPrompt) {
            KeyPrompt(ModerationApi.hasKey()) { keyPrompt = false; reload++ }
            return@Column
        }
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (open != null) {
                item { TextButton(onClick = { open = null }) { Text("All threads") } }
                items(msgs, key = { it.id }) { MessageCard(it) }
            } else {
                openers?.let { o -> item { OpenersCard(deviceId.orEmpty(), o) } }
                items(threads, key = { it.id }) { t ->
                    OrbCard(Modifier.fillMaxWidth().clickable { open = t.id }) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(t.title ?: "New thread", color = OrbText, style = MaterialTheme.typography.titleSmall)
                                Text(t.lastMessage?.text?.take(80) ?: "No messages yet", color = OrbTextMuted,
                                    style = MaterialTheme.typography.bodySmall, maxLines = 2)
                            }
                            if (t.pending) Pill("Pending", OrbAmber)
                            TextButton(onClick = { act { ModerationApi.deleteThread(t.id); threads = ModerationApi.threads() } }) {
                                Text("Delete", color = OrbRed)
                            }
                        }
                    }
                }
            }
        }
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, label = { Text("Ask the assistant") }, modifier = Modifier.weight(1f))
            Button(onClick = ::ask, enabled = draft.isNotBlank() && !busy, modifier = Modifier.padding(start = 8.dp)) { Text("Ask") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MessageCard(m: ModMessage) {
    val mine = m.role == "user"
    OrbCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(if (mine) "You" else "Assistant", color = if (mine) OrbBlue else OrbViolet, style = MaterialTheme.typography.labelMedium)
            if (m.status == "pending") Text("Thinking…", color = OrbTextMuted) else Text(m.text, color = OrbText)
            if (m.links.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    m.links.forEach { Pill(it.label ?: it.deviceId ?: it.type, OrbBlue) }
                }
            }
        }
    }
}

/** How an account opens conversations: each distinct text, how often, and who else sent it. */
@Composable
private fun OpenersCard(deviceId: String, o: ModOpeners) {
    OrbCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Openers of $deviceId", color = OrbText, style = MaterialTheme.typography.titleSmall)
            Text("${o.distinctOpeners} distinct opener(s)", color = OrbTextMuted, style = MaterialTheme.typography.bodySmall)
            o.openers.forEach { op ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("\"${op.text ?: "text not captured"}\"", color = OrbText, modifier = Modifier.weight(1f))
                    op.status?.let { Pill(it, if (it == "flagged") OrbAmber else OrbGreen) }
                }
                Text("${op.uses} use(s) · ${op.otherSenders} other sender(s) · ${op.firstAt ?: "?"} – ${op.lastAt ?: "?"}",
                    color = OrbTextMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
