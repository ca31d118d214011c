package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.data.ChatCorpusSummary
import com.belratia.orbytllm.data.ChatExample
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.theme.orbAmber
import com.belratia.orbytllm.ui.theme.orbRed

// Lays out the review card, the notes field, the progress bar and the action buttons.
@Composable
private fun Reviewer(
    rec: ChatExample, summary: ChatCorpusSummary, notes: String, busy: Boolean,
    onNotes: (String) -> Unit, onVerify: () -> Unit, onNeedsWork: () -> Unit,
    onReject: () -> Unit, onSkip: () -> Unit,
) {
    // The inner column takes weight(1f), so only the example and notes scroll while the progress
    // bar and action row stay pinned at the bottom.
    Column(
        Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── Scrollable: the example + notes ─────────────────────────────
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            OrbCard(Modifier.fillMaxWidth()) {
                exampleCardContent(summary, rec, this)
            }
            // Disabled while busy, like the buttons, so notes can't change while an action is in
            // progress.
            OutlinedTextField(value = notes, onValueChange = onNotes,
                label = { Text("Notes (optional, shown to generators)") },
                modifier = Modifier.fillMaxWidth(), enabled = !busy)
        }

        // This is shown only while busy. It has no weight, so the scroll area shrinks to make room
        // for it.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

        // ── Bottom action bar: verdict buttons ──────────────────────────
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Every action is disabled while busy, so a second verdict can't start before the
            // first one ends.
            OutlinedButton(onSkip, enabled = !busy, modifier = Modifier.height(50.dp)) { Text("Skip") }
            OutlinedButton(onReject, enabled = !busy, modifier = Modifier.height(50.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = orbRed)) { Text("Reject") }
            OutlinedButton(onNeedsWork, enabled = !busy, modifier = Modifier.height(50.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = orbAmber)) { Text("Needs work") }
            // Verify takes whatever width is left after the three outlined buttons size to their
            // labels. All four share a 50.dp height so the row lines up.
            Button(onVerify, enabled = !busy, modifier = Modifier.weight(1f).height(50.dp)) { Text("Verify ✓") }
        }
    }
}
