/*
 * Runs a one-at-a-time review queue of unverified chat examples, where all state lives in
 * remembered values inside CorpusReviewScreen. start() cancels any earlier load, clears the queue
 * and history, then fetches the first page for the selected source and the per-source summaries.
 * Each verdict button sends a status through DatasetApi.reviewChatExample; on success it bumps the
 * counter, pushes the example onto history and calls advance(), which pages in more when the queue
 * empties. Picking a source in SourceFilterBar changes `selected`, and the LaunchedEffect keyed on
 * it calls start() again. Undo only rewinds local state and makes no API call.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.R
import com.belratia.orbytllm.data.ChatCorpusSummary
import com.belratia.orbytllm.data.ChatExample
import com.belratia.orbytllm.data.DatasetApi
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.Pill
import com.belratia.orbytllm.ui.StateLoading
import com.belratia.orbytllm.ui.StateMessage
import com.belratia.orbytllm.ui.theme.OrbAmber
import com.belratia.orbytllm.ui.theme.OrbBlue
import com.belratia.orbytllm.ui.theme.OrbGreen
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbViolet
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Review statuses in display order.
private val REVIEW_ORDER = listOf("unverified", "verified", "needs_work", "rejected", "skipped")

// Accent colour for a review status; unknown statuses get the dim text colour.
private fun reviewColor(s: String): Color = when (s) {
    "verified" -> OrbGreen
    "rejected" -> OrbRed
    "needs_work" -> OrbAmber
    "skipped" -> OrbViolet
    else -> OrbTextDim
}

/**
 * The when block below picks one view in a fixed order: loading first, then error, then empty,
 * then the reviewer.
 */
@Composable
fun CorpusReviewScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}) {
    // Jobs launched on this scope are cancelled when the screen leaves composition, which also
    // ends any load or verdict call in flight.
    val scope = rememberCoroutineScope()

    // `history` is a session-only undo stack of the examples reviewed, most-recent first.
    // `summaries` and `selected` drive the source filter; null selected means All sources.
    val queue = remember { mutableStateOf<List<ChatExample>>(emptyList()) }
    // Next-page token from the last page fetched; it is null before the first load and after the
    // final page.
    val cursor = remember { mutableStateOf<Int?>(null) }
    // True once a page came back with no next cursor, so advance() stops fetching.
    val exhausted = remember { mutableStateOf(false) }
    // Starts true, so the first frame shows the loading state before the LaunchedEffect has run
    // start().
    val initial = remember { mutableStateOf(true) }
    // Set by any failed load or verdict call but cleared only in start(), so after a failed
    // verdict the screen shows the error view until Retry reloads.
    val error = remember { mutableStateOf<String?>(null) }
    // True while a verdict call runs; it disables the buttons, notes and source filter, and hides
    // undo.
    val busy = remember { mutableStateOf(false) }
    // Running count of examples worked past in this session.
    val reviewed = remember { mutableIntStateOf(0) }
    // start() empties this but does not reset `reviewed`, so the counter can be larger than the
    // history size.
    val history = remember { mutableStateOf<List<ChatExample>>(emptyList()) }
    val summaries = remember { mutableStateOf<List<ChatCorpusSummary>>(emptyList()) }
    val selected = remember { mutableStateOf<String?>(null) }
    // Notes for the head example; synced to it when it changes, and sent along with
    // approve / reject / needs-work.
    val notes = remember { mutableStateOf("") }

    // Holds the running load so a later start() can cancel it.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // (Re)load the first page of unverified examples for the selected source, together
    // with the corpus summaries for the source filter.
    fun start() {
        // A load still in flight is cancelled, so its page can't replace the new source's queue.
        loadJob.value?.cancel()
        // Resetting the state inside the coroutine means even a quick reload shows the loading
        // state and never flashes the old queue.
        loadJob.value = scope.launch {
            initial.value = true; error.value = null
            queue.value = emptyList(); cursor.value = null; exhausted.value = false
            // Clearing history stops undo from restoring an example from a different source or an
            // earlier load.
            history.value = emptyList()
            runCatching {
                // The first page has no cursor and at most 25 examples; a null dataset asks for
                // every source.
                DatasetApi.listChatExamples(status = "unverified", dataset = selected.value, cursor = null, limit = 25)
            }.onSuccess { page ->
                queue.value = page.examples
                // Example: 25 examples with a cursor keep exhausted false, while 12 examples with
                // a null cursor set it true, so advance() never fetches again.
                cursor.value = page.nextCursor; exhausted.value = page.nextCursor == null
            }.onFailure { if (isActive) error.value = it.message }
            // A failed summaries fetch is ignored and the previous list stays, so the filter may
            // show the old sources or none.
            runCatching { DatasetApi.chatExampleDatasets() }
                .onSuccess { summaries.value = it }
            // Cleared only after both calls, so the loading state also covers the summaries fetch.
            // A cancelled load sets neither this nor the error: the load that replaced it does.
            if (isActive) initial.value = false
        }
    }

    // Drop the decided example from the queue; once the queue runs dry, fetch the next
    // page if there is one.
    suspend fun advance(done: ChatExample) {
        // Filtering by id rather than dropping the head also removes any duplicate copies of the
        // same example.
        queue.value = queue.value.filter { it.id != done.id }
        // The fetch runs only once the queue is empty, so pages never overlap. Example: after the
        // 25th verdict on page one, the next page loads here.
        if (queue.value.isEmpty() && !exhausted.value) {
            runCatching {
                // This reuses the cursor saved from the previous page. It runs inside the verdict
                // coroutine, so busy stays true until the fetch ends.
                DatasetApi.listChatExamples(status = "unverified", dataset = selected.value, cursor = cursor.value, limit = 25)
            }.onSuccess { page ->
                queue.value = page.examples
                cursor.value = page.nextCursor; exhausted.value = page.nextCursor == null
            }.onFailure { error.value = it.message }
        }
    }

    // Skips the head example. It always sends null notes, whatever is typed in the notes field.
    fun skip() {
        // With an empty queue every action is a no-op.
        val at = queue.value.firstOrNull() ?: return
        // busy is set before launching so the buttons disable at once, which stops a double tap
        // from sending two verdicts for the same head.
        busy.value = true
        scope.launch {
            runCatching { DatasetApi.reviewChatExample(at.id, "skipped", null) }
                .onSuccess {
                    // A skip counts as reviewed too, and undo can reverse it.
                    reviewed.intValue += 1
                    // Prepending keeps the newest entry at index 0, where undo() reads it.
                    history.value = listOf(at) + history.value
                    advance(at)
                }
                .onFailure { error.value = it.message }
            // This runs after both the success and failure paths, so the buttons are re-enabled
            // even when the call fails.
            busy.value = false
        }
    }

    fun approve() {
        val at = queue.value.firstOrNull() ?: return
        // Notes are read before the launch, so later edits are not sent. Example: "  " becomes
        // null and " ok " becomes "ok".
        val pending = notes.value.trim().ifEmpty { null }
        busy.value = true
        scope.launch {
            runCatching {
                // The same steps as skip(), except the trimmed notes are sent with the "verified"
                // status.
                DatasetApi.reviewChatExample(at.id, "verified", pending)
            }.onSuccess {
                reviewed.intValue += 1
                history.value = listOf(at) + history.value
                advance(at)
            }.onFailure { error.value = it.message }
            busy.value = false
        }
    }

    fun reject() {
        val at = queue.value.firstOrNull() ?: return
        // The notes are captured the same way as in approve().
        val pending = notes.value.trim().ifEmpty { null }
        busy.value = true
        scope.launch {
            runCatching {
                // The "rejected" status and the notes go to the server, and then the example
                // leaves the queue through advance().
                DatasetApi.reviewChatExample(at.id, "rejected", pending)
            }.onSuccess {
                reviewed.intValue += 1
                history.value = listOf(at) + history.value
                advance(at)
            }.onFailure { error.value = it.message }
            busy.value = false
        }
    }

    // Flag for editorial follow-up and advance to the next example.
    fun markNeedsWork() {
        val at = queue.value.firstOrNull() ?: return
        // The notes are trimmed and a blank value becomes null, as in approve().
        val pending = notes.value.trim().ifEmpty { null }
        busy.value = true
        scope.launch {
            runCatching {
                // The status string "needs_work" matches the key in REVIEW_ORDER and reviewColor,
                // so its count shows up as an amber pill.
                DatasetApi.reviewChatExample(at.id, "needs_work", pending)
            }.onSuccess {
                // The example is resolved - it counts as reviewed and undo can restore it.
                reviewed.intValue += 1
                history.value = listOf(at) + history.value
                advance(at)
            }.onFailure { error.value = it.message }
            busy.value = false
        }
    }

    // Undo the most recent review/skip this session: pop it off the history, put it back
    // at the front of the queue and step the counter down.
    fun undo() {
        // With no history, undo does nothing; the Hero also gets a null onUndo in that case.
        val last = history.value.firstOrNull() ?: return
        // The clamp keeps the counter from going below zero.
        reviewed.intValue = (reviewed.intValue - 1).coerceAtLeast(0)
        history.value = history.value.drop(1)
        // The restored object is the one captured before the review, so its notes field holds the
        // value it was loaded with, not the notes that were sent.
        queue.value = listOf(last) + queue.value
    }

    // The current (head) example, so the notes field can follow it. Re-sync the buffer
    // whenever the head example's id changes (load, advance, undo).
    val currentExample = queue.value.firstOrNull()
    // Keying on the id, not the object, means recompositions with the same head leave the user's
    // typing alone, while a new head replaces it.
    LaunchedEffect(currentExample?.id) {
        notes.value = currentExample?.notes.orEmpty()
    }

    // Reload the queue on first entry and whenever the selected source changes.
    LaunchedEffect(selected.value) { start() }

    // Hero and the filter bar stay on screen in every state, so Refresh and the source choice are
    // always reachable.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onUndo is null whenever history is empty or a call is running, so undo can't change the
        // queue mid-request.
        Hero(
            title = "Corpus Review",
            subtitle = "Reviewed ${reviewed.intValue} this session",
            accent = OrbBlue,
            onMenu = onMenu,
            onUndo = if (history.value.isNotEmpty() && !busy.value) {
                // Caching the first lambda works because undo() only touches remembered state
                // objects that persist across recompositions.
                remember { { undo() } }
            } else {
                null
            },
            onRefresh = remember(scope) { { start() } },
        )
        // Choosing a source writes `selected`, which re-keys the LaunchedEffect and reloads.
        // Choosing the current source again changes nothing, so no reload happens.
        SourceFilterBar(
            summaries = summaries.value,
            selected = selected.value,
            enabled = !busy.value,
            onSelect = remember { { value -> selected.value = value } },
        )

        // The error is copied to a local so the smart cast to non-null holds inside the branch.
        val err = error.value
        when {
            // The loading state takes priority, so an error or an empty queue is only shown after
            // a load has finished.
            initial.value ->
                StateLoading("Loading review queue…")
            err != null ->
                StateMessage(
                    R.drawable.ic_help, "Couldn't load examples", err,
                    OrbRed, "Retry", remember(scope) { { start() } },
                )
            // Reached when loading is done with no error and the queue is empty, whether the
            // source has no examples or the last page has run out.
            currentExample == null ->
                StateMessage(
                    R.drawable.ic_check, "Nothing to review", "No unverified examples for this source.",
                    OrbGreen, "Refresh", remember(scope) { { start() } },
                )
            else -> Reviewer(
                example = currentExample,
                summary = summaries.value.firstOrNull { it.dataset == currentExample.dataset },
                notes = notes.value,
                busy = busy.value,
                onNotesChange = remember { { value -> notes.value = value } },
                onApprove = remember(scope) { ::approve },
                onReject = remember(scope) { ::reject },
                onNeedsWork = remember(scope) { ::markNeedsWork },
                onSkip = remember(scope) { ::skip },
            )
        }
    }
}

/**
 * Source filter: a full-width surface showing the [selected] source that,
 * when [enabled] and clicked, opens a dropdown built from [summaries].
 */
@Composable
private fun SourceFilterBar(
    summaries: List<ChatCorpusSummary>,
    selected: String?,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    // Whether the menu is open is local to this bar and starts closed on each new composition.
    val open = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Surface's enabled flag blocks clicks while busy, and the helper checks enabled again
        // before opening.
        Surface(
            onClick = { openSourceFilterBarIfEnabled(enabled, open) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // `open` is passed down but the row only reads `selected` to show its label.
            SourceFilterRow(open, selected)
        }
        // The menu is inside the Box, so it drops down from the bar's position.
        DropdownMenu(
            expanded = isSourceFilterBarOpen(open),
            onDismissRequest = { setSourceFilterBarOpen(open, false) },
        ) {
            // Each item closes the menu itself after reporting the choice.
            SourceFilterMenuItems(
                onSelect = onSelect,
                summaries = summaries,
                open = open,
            )
        }
    }
}

/**
 * Reads the shared open state for the menu's expanded flag.
 */
private fun isSourceFilterBarOpen(open: MutableState<Boolean>): Boolean = open.value

/**
 * Writes the open state, which recomposes the bar and shows or hides the menu.
 */
private fun setSourceFilterBarOpen(
    open: MutableState<Boolean>,
    value: Boolean,
) {
    open.value = value
}

private fun openSourceFilterBarIfEnabled(
    enabled: Boolean,
    open: MutableState<Boolean>,
) {
    // The menu opens only when enabled, so a click while busy does nothing.
    if (enabled) {
        setSourceFilterBarOpen(open, true)
    }
}

@Composable
private fun SourceFilterRow(
    open: MutableState<Boolean>,
    selected: String?,
) {
    // The arrow glyph is laid out after the weighted label, so it stays at the far end of the row.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Source",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // A null selection shows "all sources", the same label as the menu entry that selects
        // null.
        Text(
            text = selected ?: "all sources",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "▾",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun ColumnScope.SourceFilterMenuItems(
    onSelect: (String?) -> Unit,
    summaries: List<ChatCorpusSummary>,
    open: MutableState<Boolean>,
) {
    // This entry reports null, which start() sends as no dataset filter.
    DropdownMenuItem(
        text = { Text("all sources") },
        onClick = {
            onSelect(null)
            open.value = false
        },
    )
    // Entries follow the order of the summaries list.
    summaries.forEach { summary ->
        // Entries not yet verified are the ones left to review
        val todo = summary.counts["unverified"] ?: 0
        DropdownMenuItem(
            text = { Text("${summary.dataset}  ($todo to review)") },
            onClick = {
                onSelect(summary.dataset)
                open.value = false
            },
        )
    }
}

// Lays out the review card, the notes field, the progress bar and the action buttons.
@Composable
private fun Reviewer(
    example: ChatExample, summary: ChatCorpusSummary?, notes: String, busy: Boolean,
    onNotesChange: (String) -> Unit, onApprove: () -> Unit, onNeedsWork: () -> Unit,
    onReject: () -> Unit, onSkip: () -> Unit,
) {
    // The scrolling part takes weight(1f), which keeps the action bar pinned to the bottom however
    // long the conversation is.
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
                ReviewerRecordContent(summary, example)
            }
            // Disabled while busy, so the field matches the buttons during a call.
            OutlinedTextField(value = notes, onValueChange = onNotesChange,
                label = { Text("Notes (optional, shown to generators)") },
                modifier = Modifier.fillMaxWidth(), enabled = !busy)
        }

        // The bar appears between the notes and the buttons only while a call runs.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

        // ── Bottom action bar: verdict buttons ──────────────────────────
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onSkip, enabled = !busy, modifier = Modifier.height(50.dp)) { Text("Skip") }
            OutlinedButton(onReject, enabled = !busy, modifier = Modifier.height(50.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = OrbRed)) { Text("Reject") }
            OutlinedButton(onNeedsWork, enabled = !busy, modifier = Modifier.height(50.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = OrbAmber)) { Text("Needs work") }
            // Verify takes the width left after the three fixed buttons.
            Button(onApprove, enabled = !busy, modifier = Modifier.weight(1f).height(50.dp)) { Text("Verify ✓") }
        }
    }
}

// Draws the details of one reviewed example: its tags, the counts of review states,
// its conversation and the reply under review.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReviewerRecordContent(summary: ChatCorpusSummary?, rec: ChatExample) {
    // The tag row always shows dataset, split and mood; the status-count row needs a matching
    // summary.
    Column(modifier = Modifier.padding(16.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Pill(rec.dataset, OrbBlue)
            Pill(rec.split, OrbViolet)
            // A blank mood is shown as "Neutral".
            Pill(rec.responseMood.ifBlank { "Neutral" }, OrbAmber)
        }
        if (summary != null) {
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Walking REVIEW_ORDER keeps pills in a fixed order, and only statuses in that
                // list can appear.
                REVIEW_ORDER.forEach { status ->
                    val count = summary.counts[status] ?: 0
                    // Statuses with a zero or missing count get no pill.
                    if (count > 0) {
                        // Example: needs_work with a count of 3 is shown as "needs work 3" in
                        // amber.
                        Pill("${status.replace('_', ' ')} $count", reviewColor(status))
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("CONVERSATION", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        // Context turns are drawn with no highlight, so only the reply under review gets the
        // accent border.
        rec.context.forEach { TurnBubble(it.role, it.text, highlight = false) }
        Spacer(Modifier.height(12.dp))
        Text("REPLY UNDER REVIEW", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        // The reply uses role "bot", so it is aligned to the start like other non-user turns.
        TurnBubble("bot", rec.response, highlight = true)
    }
}

// Draws one chat turn as a bordered bubble, aligned to the end for the user
// and to the start otherwise.
@Composable
private fun TurnBubble(role: String, text: String, highlight: Boolean) {
    // Only the exact role "user" counts as the user; every other role is placed at the start.
    val isUser = role == "user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Bubbles take 88% of the row width, which leaves a visible gap on the side away from the
        // alignment.
        Surface(
            modifier = Modifier.fillMaxWidth(0.88f),
            shape = RoundedCornerShape(16.dp),
            color = if (isUser) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (highlight) OrbBlue else MaterialTheme.colorScheme.outline)
        ) {
            // Blank text is replaced with "(empty)", so a bubble for an empty turn still shows
            // something.
            Text(if (text.isBlank()) "(empty)" else text, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurface, textAlign = if (isUser) TextAlign.End else TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}
