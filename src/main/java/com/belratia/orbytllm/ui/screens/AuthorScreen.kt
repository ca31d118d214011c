/*
 * Compose screen for writing a conversation, one turn at a time with alternating user and bot
 * turns, and saving it as training pairs to the shared pool or a chosen persona, in either the
 * train or val split. The personas are loaded once on first composition. All other state lives in
 * remembered variables: addTurn appends the trimmed draft and flips the next role, and save turns
 * the list into a JSON array of role/text/mood objects and posts it from a coroutine. The busy
 * flag turns off both Add Turn and Save Pairs until the request finishes, and a successful save
 * clears the turns.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

import com.belratia.orbytllm.data.ChatMoods
import com.belratia.orbytllm.data.DatasetApi
import com.belratia.orbytllm.data.Persona
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.theme.OrbSurface
import com.belratia.orbytllm.ui.theme.OrbSurfaceHi
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbViolet

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Build a persona conversation turn by turn, both sides. Each bot
 * reply becomes a training pair.
 */
@Composable
fun AuthorScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}) {
    var personas by remember { mutableStateOf<List<Persona>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // If listing fails, the error is dropped and personas stays empty, so the target menu offers
    // only Shared.
    LaunchedEffect(Unit) { runCatching { personas = DatasetApi.listPersonas() } }

    var target by remember { mutableStateOf("") }                 // "" = Shared
    // Holds either "train" or "val", set only by the two chips in the top row.
    var split by remember { mutableStateOf("train") }
    var turns by remember { mutableStateOf<List<AuthoredTurn>>(emptyList()) }
    // Flips after every added turn, but the User/Bot chips can override it, so two turns in a row
    // may share a role.
    var nextRole by remember { mutableStateOf("user") }
    var draft by remember { mutableStateOf("") }
    // Used only for bot turns, and reset to the first mood after each add.
    var pendingMood by remember { mutableStateOf(ChatMoods.ALL.first()) }
    var targetOpen by remember { mutableStateOf(false) }
    var moodOpen by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    // For example, a target slug "abc" whose persona is named "Nova" shows "Nova"; if no loaded
    // persona has that slug, the slug itself is shown.
    val targetName = if (target.isEmpty()) "Shared" else personas.firstOrNull { it.slug == target }?.name ?: target
    // Together with hasBot, this gates saving: at least one turn of each role is needed. Both are
    // recomputed on each recomposition.
    val hasUser = turns.any { it.role == "user" }
    val hasBot = turns.any { it.role == "bot" }

    fun addTurn() {
        // A blank draft adds nothing, and stored text is trimmed.
        val t = draft.trim(); if (t.isEmpty()) return
        // User turns always get "Neutral", whatever mood is currently picked.
        turns = turns + AuthoredTurn(nextRole, t, if (nextRole == "bot") pendingMood else "Neutral")
        nextRole = if (nextRole == "user") "bot" else "user"
        draft = ""; pendingMood = ChatMoods.ALL.first()
    }

    // Repeats the Save button's enabled check, so a call without both roles does nothing.
    fun save() {
        if (!hasUser || !hasBot) return
        busy = true; status = null
        // The array is built synchronously, so the request carries the turns as they were at the
        // click.
        val arr = JSONArray().apply { turns.forEach { put(JSONObject().put("role", it.role).put("text", it.text).put("mood", it.mood)) } }
        // On failure, the exception message goes to status; in every case busy is cleared at the
        // end.
        scope.launch {
            try {
                // Shared maps to kind "shared" with a null slug, and a persona target to "persona"
                // with its slug; the returned count is the number of pairs created.
                val created = DatasetApi.postAuthored(if (target.isEmpty()) "shared" else "persona", target.ifEmpty { null }, arr, split)
                // Only the conversation resets; target, split and the picked mood stay as they
                // were.
                turns = emptyList(); nextRole = "user"
                // targetName is the value captured when save was called, not any later selection.
                status = "Saved $created pair(s) to $targetName"
            } catch (e: Exception) { status = "Save failed: ${e.message}" }
            finally { busy = false }
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        Hero(title = "Author", subtitle = "Write both sides — saved as training data", accent = OrbViolet, onMenu = onMenu)
        Column(
            Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // target + split
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the target button take whatever width the two split chips leave.
                Box(Modifier.weight(1f)) {
                    OutlinedButton(onClick = { targetOpen = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Save to: $targetName")
                    }
                    // The menu anchors to the enclosing Box, so it drops below the target button.
                    DropdownMenu(targetOpen, { targetOpen = false }) {
                        DropdownMenuItem(text = { Text("Shared") }, onClick = { target = ""; targetOpen = false })
                        personas.forEach { p -> DropdownMenuItem(text = { Text(p.name) }, onClick = { target = p.slug; targetOpen = false }) }
                    }
                }
                FilterChip(split == "train", onClick = { split = "train" }, label = { Text("Train") })
                FilterChip(split == "val", onClick = { split = "val" }, label = { Text("Val") })
            }

            // rendered conversation (empty hint / turn bubbles)
            if (turns.isEmpty()) {
                Text("Add turns to build a conversation. Each bot reply becomes one training pair.", color = OrbTextDim, style = MaterialTheme.typography.bodySmall)
            } else {
                // The index i is captured for each bubble so that Remove deletes exactly that
                // position.
                turns.forEachIndexed { i, t ->
                    val isUser = t.role == "user"
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = if (isUser) OrbSurfaceHi else OrbSurface,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                            modifier = Modifier.fillMaxWidth(0.9f),
                        ) { Text(t.text, color = OrbText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The mood label shows only on bot bubbles, since user turns always
                            // carry "Neutral".
                            if (!isUser) Text(t.mood, color = OrbTextDim, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 8.dp))
                            // Removing a turn does not change nextRole, so the alternation can
                            // drift from what the list shows.
                            TextButton(onClick = { turns = turns.filterIndexed { j, _ -> j != i } }) { Text("Remove") }
                        }
                    }
                }
            }

            // composer
            OrbCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        FilterChip(nextRole == "user", onClick = { nextRole = "user" }, label = { Text("User") })
                        FilterChip(nextRole == "bot", onClick = { nextRole = "bot" }, label = { Text("Bot") })
                    }
                    OutlinedTextField(value = draft, onValueChange = { draft = it }, modifier = Modifier.fillMaxWidth(), label = { Text(if (nextRole == "user") "What the human says…" else "What the bot replies…") }, maxLines = 4)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The mood picker shows only while the next turn is a bot turn, which is
                        // the only case where the mood is stored.
                        if (nextRole == "bot") {
                            Box {
                                OutlinedButton(onClick = { moodOpen = true }) { Text("Mood: $pendingMood") }
                                DropdownMenu(moodOpen, { moodOpen = false }) {
                                    ChatMoods.ALL.forEach { m -> DropdownMenuItem(text = { Text(m) }, onClick = { pendingMood = m; moodOpen = false }) }
                                }
                            }
                        }
                        // Under spacedBy(8.dp), this zero-width spacer still counts as a child, so
                        // it adds one more 8 dp gap before the button.
                        Spacer(Modifier.width(0.dp))
                        // Disabled while a save is in flight, whose success clears every turn shown.
                        Button(onClick = { addTurn() }, enabled = draft.isNotBlank() && !busy) { Text("Add Turn") }
                    }
                }
            }

            // Shows the outcome of the last save; save clears it when a new attempt starts.
            status?.let { Text(it, color = OrbViolet, style = MaterialTheme.typography.bodySmall) }
            // Enabled under the same role condition save checks, and also blocked while a save is
            // in flight.
            Button(onClick = { save() }, enabled = !busy && hasUser && hasBot, modifier = Modifier.fillMaxWidth()) {
                Text("Save Pairs")
            }
        }
    }
}
