/*
 * Shows a queue of unlabeled records, fetched page by page from DatasetApi, with an editor for the
 * record at the head of the queue. TrainScreen keeps all its state in remembered Compose state.
 * start resets that state and loads the first page. submit sends the head record's label and
 * removes it, skip moves it to the back, and undo puts the last submitted record back at the head,
 * changing only the local queue and counter. Every edit is saved to DraftStore under the current
 * record's id, and an effect keyed on that id refills the editor when the head changes. Labeler
 * holds no state and only renders what it is passed.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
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
import com.belratia.orbytllm.data.DraftItem
import com.belratia.orbytllm.data.DraftStore
import com.belratia.orbytllm.data.RecordItem
import com.belratia.orbytllm.ui.ChecklistEditor
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.StateLoading
import com.belratia.orbytllm.ui.StateMessage
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbViolet

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun TrainScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The head of this list is always the record being labeled; new pages are appended at the end.
    var queue by remember { mutableStateOf(emptyList<RecordItem>()) }
    // Null asks for the first page; it then holds the cursor of the next page to fetch.
    var cursor by remember { mutableStateOf<Int?>(null) }
    var exhausted by remember { mutableStateOf(false) }
    // Stays true until the first load of a start() call finishes, whether it succeeded or failed.
    var initial by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Not reset by start(), so the count covers the whole time the screen is shown.
    var labeled by remember { mutableIntStateOf(0) }
    // Records submitted since the last start(), oldest first; undo takes from the end.
    var history by remember { mutableStateOf(emptyList<RecordItem>()) }

    val current = queue.firstOrNull()

    var items by remember { mutableStateOf(listOf<DraftItem>()) }
    var clarify by remember { mutableStateOf(false) }
    var clarifyQuestion by remember { mutableStateOf("") }

    // Appends one page of up to 25 records. A page whose nextCursor is null sets exhausted, so
    // submit stops fetching once the queue runs dry.
    suspend fun loadMore() {
        val page = DatasetApi.listRecords(status = "unlabeled", cursor = cursor, limit = 25)
        queue = queue + page.records
        cursor = page.nextCursor
        if (page.nextCursor == null) exhausted = true
    }

    var loadJob by remember { mutableStateOf<Job?>(null) }
    // Clears the queue, cursor and history, then loads the first page again.
    fun start() {
        // A load still in flight is cancelled, so its page can't land in the new queue.
        loadJob?.cancel()
        initial = true; error = null; queue = emptyList(); cursor = null
        exhausted = false; history = emptyList()
        loadJob = scope.launch {
            try {
                loadMore()
            } catch (e: Exception) {
                // A cancelled load sets neither error nor initial: the load that replaced it does.
                if (isActive) error = e.message ?: "Network error"
            } finally {
                if (isActive) initial = false
            }
        }
    }

    // rec is captured when the button is pressed; the coroutine removes it by id rather than by
    // position.
    fun submit() {
        val rec = queue.firstOrNull() ?: return
        busy = true
        scope.launch {
            try {
                // A blank clarify question is sent as null.
                DatasetApi.submitRecord(rec.id, "label", items, clarify, clarifyQuestion.ifBlank { null })
                labeled++
                history = history + rec
                // The draft is removed only after the server accepted the label, so an undone
                // record refills from its own checklist.
                DraftStore.clear(context, rec.id)
                queue = queue.filter { it.id != rec.id }
                // Fetches another page only when the last record was just submitted and more pages
                // exist.
                if (queue.isEmpty() && !exhausted) loadMore()
            } catch (e: Exception) {
                // A failed submit also sets error, which replaces the labeler with the error view;
                // its Retry button calls start().
                error = e.message ?: "Network error"
            } finally {
                busy = false
            }
        }
    }

    // Skipped records go to the back of the queue.
    fun skip() {
        val rec = queue.firstOrNull() ?: return
        // For example, [A, B, C] becomes [B, C, A]. With one record the list stays the same and
        // the editor is not reloaded.
        queue = queue.drop(1) + rec
    }

    fun undo() {
        val last = history.lastOrNull() ?: return
        history = history.dropLast(1)
        queue = listOf(last) + queue
        // The floor at zero stops the counter going negative.
        labeled = (labeled - 1).coerceAtLeast(0)
    }

    // Each setter saves the whole draft, taking the other two fields from their current state.
    fun updateItems(v: List<DraftItem>) { items = v; current?.let { DraftStore.save(context, it.id, v, clarify, clarifyQuestion) } }
    fun updateClarify(v: Boolean) { clarify = v; current?.let { DraftStore.save(context, it.id, items, v, clarifyQuestion) } }
    fun updateClarifyQuestion(v: String) { clarifyQuestion = v; current?.let { DraftStore.save(context, it.id, items, clarify, v) } }

    // A saved draft wins over the record's own checklist.
    LaunchedEffect(current?.id) {
        // Runs again whenever the head record's id changes. When the queue is empty, current is
        // null and the three fields fall back to an empty list, false and "".
        val saved = current?.let { DraftStore.load(context, it.id) }
        items = saved?.items ?: current?.checklist?.map { DraftItem(it.mainIntent, it.instruction) } ?: emptyList()
        clarify = saved?.clarify ?: (current?.isClarify ?: false)
        clarifyQuestion = saved?.clarifyQuestion ?: (current?.clarifyQuestion ?: "")
    }

    // Loads the queue once, on first composition.
    LaunchedEffect(Unit) { start() }

    Column(modifier = modifier.fillMaxSize()) {
        Hero(
            "Train",
            "Labeled $labeled this session",
            OrbViolet,
            onMenu,
            if (history.isEmpty() || busy) null else ::undo,
            if (busy) null else ::start,
        )

        // initial is checked first so a retry shows loading rather than the old error, and error
        // is checked before the empty queue.
        when {
            initial -> StateLoading("Loading queue…")
            error != null -> StateMessage(R.drawable.ic_help, "Couldn't load queue", error!!, OrbRed, "Retry", ::start)
            current == null -> StateMessage(R.drawable.ic_check, "Queue empty", "No unlabeled records. Import messages-only data to populate this queue.", OrbViolet)
            else -> Labeler(current, items, clarify, clarifyQuestion, busy, ::updateItems, ::updateClarify, ::updateClarifyQuestion, ::submit, ::skip)
        }
    }
}

@Composable
private fun Labeler(
    rec: RecordItem, items: List<DraftItem>, clarify: Boolean, clarifyQuestion: String,
    busy: Boolean,
    onItems: (List<DraftItem>) -> Unit, onClarify: (Boolean) -> Unit, onClarifyQuestion: (String) -> Unit,
    onSubmit: () -> Unit, onSkip: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Only this inner column scrolls; its weight keeps the progress bar and buttons at the
        // bottom.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        OrbCard(Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("MESSAGE", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                Text(rec.message, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                rec.sourceIntent?.let {
                    Spacer(Modifier.height(8.dp))
                    Text("hint · $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // Keying on the record id drops any state ChecklistEditor remembers when the next record
        // comes up.
        key(rec.id) {
            ChecklistEditor(items, clarify, clarifyQuestion, enabled = !busy, onItemsChange = onItems, onClarify = onClarify, onClarifyQuestion = onClarifyQuestion)
        }
        }

        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onSkip, enabled = !busy, modifier = Modifier.height(50.dp)) { Text("Skip") }
            // Submitting needs either clarify turned on or at least one checklist item.
            val canSubmit = !busy && (clarify || items.isNotEmpty())
            Button(onClick = onSubmit, enabled = canSubmit, modifier = Modifier.weight(1f).height(50.dp)) { Text("Submit") }
        }
    }
}
