package com.belratia.orbytllm.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belratia.orbytllm.data.ChatCorpusSummary
import com.belratia.orbytllm.data.ChatExample
import com.belratia.orbytllm.data.DatasetApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State holders of the corpus review screen, the paging loader that fetches the next batch
// of unverified chat examples, and the startup routine that resets the state and loads the
// dataset summaries and the first batch in the background.

// No-op callback.
fun doNothing() = Unit

private var selected: String by mutableStateOf("")

private var cursor: Int? by mutableStateOf<Int?>(null)

private var queue: List<ChatExample> by mutableStateOf(emptyList<ChatExample>())

private var exhausted: Boolean by mutableStateOf(false)

private var initial: Boolean by mutableStateOf(true)

private var error: String? by mutableStateOf<String?>(null)

private var busy: Boolean by mutableStateOf(false)

private var reviewed: Int by mutableIntStateOf(0)

private var history: List<ChatExample> by mutableStateOf(emptyList<ChatExample>())

private var summaries: List<ChatCorpusSummary> by mutableStateOf(emptyList<ChatCorpusSummary>())

private var notes: String by mutableStateOf("")

/**
 * Queue and cursor change only after the fetch returns, so a failed call leaves them intact for a
 * retry.
 */
private suspend fun loadMore() {
    val page = DatasetApi.listChatExamples(
        dataset = selected,
        status = "unverified",
        cursor = cursor,
        limit = 25,
    )
    queue = queue + page.examples
    cursor = page.nextCursor
    // A null cursor marks the end; only start clears this flag.
    if (page.nextCursor == null) exhausted = true
}

private fun start(scope: CoroutineScope) {
    initial = true
    error = null
    queue = emptyList()
    cursor = null
    exhausted = false
    history = emptyList()
    scope.launch {
        // Summary failures are swallowed so the first batch still loads; summaries keep their old
        // value.
        runCatching { summaries = DatasetApi.chatExampleDatasets() }
        try {
            loadMore()
        } catch (e: Exception) {
            error = e.message ?: "Network error"
        } finally {
            // Runs on failure too, so the initial loading state always ends.
            initial = false
        }
    }
}
