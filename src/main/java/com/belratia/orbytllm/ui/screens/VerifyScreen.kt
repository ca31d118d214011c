/*
 * Shows labeled records one at a time so a reviewer can edit the model's checklist for each record
 * and then verify, flag or skip it. VerifyScreen owns all the state: a queue whose head is the
 * current record, a paging cursor with an exhausted flag, and a history stack for undo. start
 * resets that state and fills the queue through loadMore, and verify and flag remove the head and
 * fetch another page once the queue drains. Every edit is saved as a per-record draft through
 * DraftStore, and the draft is cleared when the record is finished. DatasetFilterBar changes the
 * scope, which restarts loading, and Reviewer renders the head record and reports each action back
 * through callbacks.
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.R
import com.belratia.orbytllm.data.DatasetApi
import com.belratia.orbytllm.data.DatasetSummary
import com.belratia.orbytllm.data.DraftItem
import com.belratia.orbytllm.data.DraftStore
import com.belratia.orbytllm.data.RecordItem
import com.belratia.orbytllm.ui.ChecklistEditor
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.StateLoading
import com.belratia.orbytllm.ui.StateMessage
import com.belratia.orbytllm.ui.theme.OrbAmber
import com.belratia.orbytllm.ui.theme.OrbGreen
import com.belratia.orbytllm.ui.theme.OrbRed
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun VerifyScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}) {
    // Ordered work list. The head is the current record, finished records are removed, and skipped
    // records move to the back.
    val queue = remember { mutableStateOf<List<RecordItem>>(emptyList()) }
    // Cursor for the next page. It is null before the first load, so loadMore asks for the first
    // page. It is also null after the last page, when exhausted is set.
    val cursor = remember { mutableStateOf<Int?>(null) }
    // Set once a page comes back without a next cursor. After that, verify and flag stop asking
    // for more records.
    val exhausted = remember { mutableStateOf(false) }
    // While this is true the loading spinner wins over every other branch of the when below.
    val initial = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Counts the records finished this session. undo lowers it but never below zero.
    val reviewed = remember { mutableIntStateOf(0) }
    // Stack of finished records, with the most recent last. undo pops from the end.
    val history = remember { mutableStateOf<List<RecordItem>>(emptyList()) }

    // Dataset scope: null = all labeled. Changing it reloads with the new
    // filter.
    val datasets = remember { mutableStateOf<List<DatasetSummary>>(emptyList()) }
    val selectedSlug = remember { mutableStateOf<String?>(null) }
    // If listing datasets fails, runCatching swallows the error and the list stays empty, so the
    // picker offers only "all labeled".
    LaunchedEffect(Unit) { runCatching { datasets.value = DatasetApi.listDatasets() } }

    // Editable checklist draft for the CURRENT record. Seeded from the
    // record's model check when it loads; persisted through DraftStore.
    val items = remember { mutableStateOf<List<DraftItem>>(emptyList()) }
    val clarify = remember { mutableStateOf(false) }
    val clarifyQuestion = remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read fresh on every recomposition. It is null whenever the queue is empty.
    val current = queue.value.firstOrNull()

    // Refill whenever the current record changes: restore any saved draft for
    // it, else seed from the model's check.
    LaunchedEffect(current?.id) {
        val saved = current?.let { DraftStore.load(context, it.id) }
        // A saved draft wins over the model's checklist. For example, a record with a stored draft
        // of two items shows those two items even if the model proposed five. With no current
        // record, the editor is emptied.
        items.value = saved?.items
            ?: current?.checklist?.map { DraftItem(it.mainIntent, it.instruction) }
            ?: emptyList()
        // Falls back from the saved draft, to the record's own isClarify, to false.
        clarify.value = saved?.clarify ?: (current?.isClarify ?: false)
        clarifyQuestion.value = saved?.clarifyQuestion ?: current?.clarifyQuestion ?: ""
    }

    // Kept in state so that each call to start can cancel the job launched by the previous call.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    fun start() {
        // A load still in flight is cancelled, so its page can't land in the new queue.
        loadJob.value?.cancel()
        initial.value = true
        error.value = null
        queue.value = emptyList(); cursor.value = null; exhausted.value = false
        history.value = emptyList()
        loadJob.value = scope.launch {
            // A failed load sets error, which outranks the reviewer in the when below; Retry calls
            // start again and discards whatever was queued.
            // A cancelled load sets neither error nor initial: the load that replaced it does.
            try { loadMore(selectedSlug, cursor, queue, exhausted) }
            catch (e: Exception) { if (isActive) error.value = e.message ?: "Network error" }
            finally { if (isActive) initial.value = false }
        }
    }
    // Runs at first composition and again on every scope change. start clears the queue and
    // cursor, so pages loaded under the old filter are never mixed with pages from the new one.
    LaunchedEffect(selectedSlug.value) { start() }

    // Counts the record, pushes it for undo, drops its draft, and removes every queue entry with
    // its id. The next head then becomes current and the draft effect refills the editor.
    fun finishOne(rec: RecordItem) {
        reviewed.intValue++
        history.value = history.value + rec
        DraftStore.clear(context, rec.id)
        queue.value = queue.value.filter { it.id != rec.id }
    }

    fun verify() {
        // The head is captured before launching, so the record submitted stays the same even if
        // the queue changes while the request runs.
        val rec = queue.value.firstOrNull() ?: return
        busy.value = true
        scope.launch {
            try {
                // Sends the edited items and clarify flag. A blank clarifying question is sent as
                // null.
                DatasetApi.submitRecord(
                    rec.id, "verify", items.value, clarify = clarify.value,
                    clarifyingQuestion = clarifyQuestion.value.ifBlank { null },
                )
                // finishOne runs only after the submit returns. A failed submit leaves the record
                // at the head with its draft still saved.
                finishOne(rec)
                // Refills only when the queue is drained and the server has more. For example,
                // after verifying the 25th record of a first page that had a next cursor, the next
                // 25 are fetched here.
                if (queue.value.isEmpty() && !exhausted.value) {
                    loadMore(selectedSlug, cursor, queue, exhausted)
                }
            } catch (e: Exception) { error.value = e.message ?: "Network error" }
            finally { busy.value = false }
        }
    }

    fun flag() {
        val rec = queue.value.firstOrNull() ?: return
        busy.value = true
        scope.launch {
            try {
                // Flagging sends only the status. Checklist edits are not submitted, and the draft
                // is still cleared by finishOne.
                DatasetApi.patchRecord(rec.id, "flag")
                finishOne(rec)
                if (queue.value.isEmpty() && !exhausted.value) {
                    loadMore(selectedSlug, cursor, queue, exhausted)
                }
            } catch (e: Exception) { error.value = e.message ?: "Network error" }
            finally { busy.value = false }
        }
    }

    fun skip() {
        val rec = queue.value.firstOrNull() ?: return
        // Rotates the head to the back without a server call, keeping its draft. With a single
        // record, the same record stays current.
        queue.value = queue.value.drop(1) + rec
    }

    fun undo() {
        // Pops the last finished record back to the head, where it becomes current again. Its
        // draft was already cleared, so the editor reseeds from the model's check. No server call
        // is made.
        val last = history.value.lastOrNull() ?: return
        history.value = history.value.dropLast(1)
        queue.value = listOf(last) + queue.value
        // The floor keeps the counter from going negative.
        reviewed.intValue = (reviewed.intValue - 1).coerceAtLeast(0)
    }

    // Each Reviewer edit callback below updates one field and saves the full draft, using the
    // current values of the other two fields.
    Column(modifier.fillMaxSize()) {
        Hero(
            title = "Verify",
            subtitle = "Reviewed ${reviewed.intValue} this session",
            accent = OrbGreen,
            onMenu = onMenu,
            onUndo = if (history.value.isNotEmpty() && !busy.value) ::undo else null,
            onRefresh = if (!busy.value) ::start else null,
        )

        // Choosing a dataset changes selectedSlug, which triggers the effect that calls start.
        DatasetFilterBar(datasets.value, selectedSlug.value, enabled = !busy.value) {
            selectedSlug.value = it
        }

        when {
            // Branch order matters: loading first, then error, then an empty queue, then the
            // reviewer.
            initial.value -> StateLoading("Loading records…")
            error.value != null -> StateMessage(
                R.drawable.ic_help, "Couldn't load records", error.value!!, OrbRed,
                actionLabel = "Retry", onAction = ::start,
            )
            // Reached when loading finished without error and the queue is empty, whether nothing
            // matched or everything was finished.
            current == null -> StateMessage(
                R.drawable.ic_check, "All caught up",
                "No labeled records left to verify here.", OrbGreen,
            )
            else -> Reviewer(
                rec = current,
                items = items.value,
                clarify = clarify.value,
                clarifyQuestion = clarifyQuestion.value,
                busy = busy.value,
                onItems = {
                    items.value = it
                    DraftStore.save(context, current.id, it, clarify.value, clarifyQuestion.value)
                },
                onClarify = {
                    clarify.value = it
                    DraftStore.save(context, current.id, items.value, it, clarifyQuestion.value)
                },
                onClarifyQuestion = {
                    clarifyQuestion.value = it
                    DraftStore.save(context, current.id, items.value, clarify.value, it)
                },
                onVerify = ::verify,
                onFlag = ::flag,
                onSkip = ::skip,
            )
        }
    }
}

/** Scope picker: null = all labeled, else a dataset slug.
 *  Datasets with zero labeled records are hidden. */
@Composable
private fun DatasetFilterBar(
    datasets: List<DatasetSummary>,
    selected: String?,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    // Whether the menu is open is local to this bar and is not kept in the screen's state.
    var open by remember { mutableStateOf(false) }
    // A dataset with no "labeled" entry in counts is treated as zero and hidden.
    val visible = datasets.filter { (it.counts["labeled"] ?: 0) > 0 }
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Surface(
            onClick = { if (enabled) open = true },
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Dataset", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(10.dp))
                // Shows the selected slug, or "all labeled" when the scope is null.
                Text(
                    selected ?: "all labeled",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                Text("▾", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The first entry always resets the scope to null, meaning every labeled record.
            DropdownMenuItem(
                text = { Text("all labeled") },
                onClick = { onSelect(null); open = false },
            )
            visible.forEach { ds ->
                DropdownMenuItem(
                    text = { Text("${ds.slug}  (${ds.counts["labeled"]})") },
                    onClick = { onSelect(ds.slug); open = false },
                )
            }
        }
    }
}

/**
 * Shows the current record's message and checklist editor above a fixed row of Skip, Flag and
 * Verify. All state stays in VerifyScreen and changes only through the callbacks.
 */
@Composable
private fun Reviewer(
    rec: RecordItem,
    items: List<DraftItem>,
    clarify: Boolean,
    clarifyQuestion: String,
    busy: Boolean,
    onItems: (List<DraftItem>) -> Unit,
    onClarify: (Boolean) -> Unit,
    onClarifyQuestion: (String) -> Unit,
    onVerify: () -> Unit,
    onFlag: () -> Unit,
    onSkip: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The record card and the editor scroll; Skip / Flag / Verify stay
        // pinned below.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            OrbCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        "MESSAGE",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        rec.message,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The source intent line appears only when the record has one.
                    rec.sourceIntent?.let { si ->
                        Spacer(Modifier.height(8.dp))
                        Text("source intent · $si",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Keyed by record so the editor's own state resets per record.
            key(rec.id) {
                // Edits reach the screen only through these callbacks, and every control is
                // disabled while a submit is running.
                ChecklistEditor(
                    items = items,
                    clarify = clarify,
                    clarifyQuestion = clarifyQuestion,
                    enabled = !busy,
                    onItemsChange = onItems,
                    onClarify = onClarify,
                    onClarifyQuestion = onClarifyQuestion,
                )
            }
        }

        // Shown for the length of a verify or flag request.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onSkip, enabled = !busy, modifier = Modifier.height(50.dp)) {
                Text("Skip")
            }
            OutlinedButton(
                onClick = onFlag,
                enabled = !busy,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = OrbAmber),
                modifier = Modifier.height(50.dp),
            ) { Text("Flag") }
            // Verify needs either the clarify flag or at least one item. With clarify off and an
            // empty list it is disabled, and with clarify on it is enabled even with no items.
            val canVerify = !busy && (clarify || items.isNotEmpty())
            Button(
                onClick = onVerify,
                enabled = canVerify,
                modifier = Modifier.weight(1f).height(50.dp),
            ) { Text("Verify") }
        }
    }
}

/** Loads one page (honoring the dataset scope) and advances the cursor. */
private suspend fun loadMore(
    selectedSlug: MutableState<String?>,
    cursor: MutableState<Int?>,
    queue: MutableState<List<RecordItem>>,
    exhausted: MutableState<Boolean>,
) {
    // Fetches up to 25 labeled records from the stored cursor. A null slug requests across all
    // datasets.
    val page = DatasetApi.listRecords(selectedSlug.value, status = "labeled", cursor = cursor.value, limit = 25)
    // Appends rather than replaces, so skipped records still in the queue are kept ahead of the
    // new page.
    queue.value = queue.value + page.records
    cursor.value = page.nextCursor
    // A missing next cursor marks the end. The cursor itself also becomes null, which start would
    // otherwise treat as the first page.
    if (page.nextCursor == null) exhausted.value = true
}
