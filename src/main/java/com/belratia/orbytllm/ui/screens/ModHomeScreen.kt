/*
 * The Moderation tab's home page: whether the moderation assistant is online, what it is doing,
 * how many questions wait for an answer and when it was last seen (ModerationApi.status).
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.R
import com.belratia.orbytllm.data.ModStatus
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.Pill
import com.belratia.orbytllm.ui.StateLoading
import com.belratia.orbytllm.ui.StateMessage
import com.belratia.orbytllm.ui.UiState
import com.belratia.orbytllm.ui.theme.OrbGreen
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextMuted
import com.belratia.orbytllm.ui.theme.OrbViolet
import kotlinx.coroutines.launch

@Composable
fun ModHomeScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<UiState<ModStatus>>(UiState.Loading) }
    // Shown instead of the page while no key is held or the server rejects it.
    var keyPrompt by remember { mutableStateOf(!ModerationApi.hasKey()) }
    fun load() {
        state = UiState.Loading
        scope.launch {
            try {
                state = UiState.Success(ModerationApi.status())
            } catch (e: ModerationApi.Unauthorized) {
                keyPrompt = true
            } catch (e: Exception) {
                state = UiState.Error(e.message ?: "Network error")
            }
        }
    }
    LaunchedEffect(Unit) { load() }

    Column(modifier.fillMaxSize()) {
        Hero("Moderation", "The moderation assistant", OrbViolet, onMenu, onRefresh = ::load)
        val s = state
        when {
            keyPrompt -> KeyPrompt(ModerationApi.hasKey()) { keyPrompt = false; load() }
            s is UiState.Loading -> StateLoading("Loading status…")
            s is UiState.Error -> StateMessage(R.drawable.ic_help, "Couldn't reach the assistant", s.message, OrbRed, "Retry", ::load)
            s is UiState.Success -> OrbCard(Modifier.fillMaxWidth().padding(16.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatusLine("Assistant") { Pill(if (s.data.online) "Online" else "Offline", if (s.data.online) OrbGreen else OrbRed) }
                    StatusLine("State") { Text(s.data.state, color = OrbText) }
                    StatusLine("Pending questions") { Text(s.data.pendingQuestions?.toString() ?: "—", color = OrbText) }
                    StatusLine("Last seen") { Text(s.data.lastSeen ?: "—", color = OrbText) }
                }
            }
        }
    }
}

@Composable
private fun StatusLine(label: String, value: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = OrbTextMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        value()
    }
}
