package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.belratia.orbytllm.R
import com.belratia.orbytllm.data.ChatCorpusSummary
import com.belratia.orbytllm.data.ChatExample
import com.belratia.orbytllm.data.ChatExamplesRepository
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.StateLoading
import com.belratia.orbytllm.ui.StateMessage
import com.belratia.orbytllm.ui.theme.orbAmber
import com.belratia.orbytllm.ui.theme.orbBlue
import com.belratia.orbytllm.ui.theme.orbGreen
import com.belratia.orbytllm.ui.theme.orbRed
import com.belratia.orbytllm.ui.theme.orbTextDim
import com.belratia.orbytllm.ui.theme.orbViolet
import kotlinx.coroutines.launch

// Review statuses in display order.
private val REVIEW_ORDER = listOf("unverified", "verified", "needs_work", "rejected", "skipped")

// Accent colour for a review status; unknown statuses get the dim text colour.
private fun reviewColor(s: String): Color = when (s) {
    "verified" -> orbGreen
    "rejected" -> orbRed
    "needs_work" -> orbAmber
    "skipped" -> orbViolet
    else -> orbTextDim
}

@Composable
fun CorpusReviewScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}) {
    // Jobs launched here are cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()

    // `history` is a session-only undo stack of the examples reviewed, most-recent first.
    // `summaries` and `selected` drive the source filter; null selected means All sources.
    val queue = remember { mutableStateOf<List<ChatExample>>(emptyList()) }
    val cursor = remember { mutableStateOf<Int?>(null) }
    val exhausted = remember { mutableStateOf(false) }
    val initial = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Running count of examples worked past in this session.
    val reviewed = remember { mutableIntStateOf(0) }
    val history = remember { mutableStateOf<List<ChatExample>>(emptyList()) }
    val summaries = remember { mutableStateOf<List<ChatCorpusSummary>>(emptyList()) }
    val selected = remember { mutableStateOf<String?>(null) }
    // Notes for the head example; synced to it when it changes, and sent along with
    // approve / reject / needs-work.
    val notes = remember { mutableStateOf("") }

    // (Re)load the first page of unverified examples for the selected source, together
    // with the corpus summaries for the source filter.
    fun start() {
        scope.launch {
            initial.value = true; error.value = null
            // history is cleared on every reload, but reviewed is not, so the session count
            // carries across source changes.
            queue.value = emptyList(); cursor.value = null; exhausted.value = false
            history.value = emptyList()
            runCatching {
                // A null cursor requests the first page.
                ChatExamplesRepository.fetchExamplesPage(status = "unverified", dataset = selected.value, cursor = null, exclude = emptySet())
            }.onSuccess { page ->
                queue.value = page.examples
                cursor.value = page.nextCursor; exhausted.value = page.nextCursor == null
            }.onFailure { error.value = it.message }
            // A failure here sets no error and keeps the previous summaries, so the queue still
            // shows.
            runCatching { ChatExamplesRepository.corpusSummaries() }
                .onSuccess { summaries.value = it }
            // Cleared only after both calls, so the loading state also covers the summaries fetch.
            initial.value = false
        }
    }

    // Drop the decided example from the queue; once the queue runs dry, fetch the next
    // page if there is one.
    suspend fun advance(done: ChatExample) {
        // Removes by id rather than dropping the head, so every queued copy of this example goes.
        queue.value = queue.value.filter { it.id != done.id }
        // A new page is fetched only once the queue is empty and the last page had a next cursor.
        if (queue.value.isEmpty() && !exhausted.value) {
            runCatching {
                ChatExamplesRepository.fetchExamplesPage(status = "unverified", dataset = selected.value, cursor = cursor.value, exclude = emptySet())
            }.onSuccess { page ->
                queue.value = page.examples
                cursor.value = page.nextCursor; exhausted.value = page.nextCursor == null
            }.onFailure { error.value = it.message }
        }
    }

    fun skip() {
        // The head is captured before launching, so the id written can't shift if the queue
        // changes meanwhile.
        val at = queue.value.firstOrNull() ?: return
        // Set before launching so the controls are disabled at once. It is cleared only after
        // advance(), so a page fetch also keeps them disabled.
        busy.value = true
        scope.launch {
            // A skip never sends notes, whatever is in the buffer.
            runCatching { ChatExamplesRepository.setExampleStatus(at.id, "skipped", null) }
                .onSuccess {
                    // A skip counts as reviewed too, and undo can reverse it.
                    reviewed.intValue += 1
                    history.value = listOf(at) + history.value
                    advance(at)
                }
                .onFailure { error.value = it.message }
            busy.value = false
        }
    }

    fun approve() {
        val at = queue.value.firstOrNull() ?: return
        // Blank or whitespace-only notes are sent as null.
        val pending = notes.value.trim().ifEmpty { null }
        busy.value = true
        scope.launch {
            runCatching {
                ChatExamplesRepository.setExampleStatus(at.id, "verified", pending)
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
        val pending = notes.value.trim().ifEmpty { null }
        busy.value = true
        scope.launch {
            runCatching {
                ChatExamplesRepository.setExampleStatus(at.id, "rejected", pending)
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
        val pending = notes.value.trim().ifEmpty { null }
        busy.value = true
        scope.launch {
            runCatching {
                ChatExamplesRepository.setExampleStatus(at.id, "needs_work", pending)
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
        // Only local state changes here; no repository call is made, so the stored status stays as
        // set.
        val last = history.value.firstOrNull() ?: return
        // The floor keeps the session count from going negative.
        reviewed.intValue = (reviewed.intValue - 1).coerceAtLeast(0)
        history.value = history.value.drop(1)
        queue.value = listOf(last) + queue.value
    }

    // The current (head) example, so the notes field can follow it. Re-sync the buffer
    // whenever the head example's id changes (load, advance, undo).
    val currentExample = queue.value.firstOrNull()
    // Keyed on the id, not the example, so a notes edit doesn't reset the buffer. Undo brings back
    // the example as it was first loaded, so the field shows its loaded notes, not the ones just
    // sent.
    LaunchedEffect(currentExample?.id) {
        notes.value = currentExample?.notes.orEmpty()
    }

    // Reload the queue on first entry and whenever the selected source changes.
    LaunchedEffect(selected.value) { start() }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onUndo is null while history is empty or a write is in flight.
        Hero(
            title = "Corpus Review",
            subtitle = "Reviewed ${reviewed.intValue} this session",
            accent = orbBlue,
            onMenu = onMenu,
            onUndo = if (history.value.isNotEmpty() && !busy.value) {
                remember { { undo() } }
            } else {
                null
            },
            onReload = remember(scope) { { start() } },
        )
        SourceFilterBar(
            summaries = summaries.value,
            selectedSource = selected.value,
            enabled = !busy.value,
            onSelect = remember { { value -> selected.value = value } },
        )

        val err = error.value
        // Loading wins over error, and error wins over empty. Any error, including a failed status
        // write, replaces the reviewer, and Retry reloads from the first page.
        when {
            initial.value ->
                StateLoading("Loading review queue…")
            err != null ->
                StateMessage(
                    R.drawable.ic_help, "Couldn't load examples", err,
                    orbRed, "Retry", remember(scope) { { start() } },
                )
            currentExample == null ->
                StateMessage(
                    R.drawable.ic_check, "Nothing to review", "No unverified examples for this source.",
                    orbGreen, "Refresh", remember(scope) { { start() } },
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
