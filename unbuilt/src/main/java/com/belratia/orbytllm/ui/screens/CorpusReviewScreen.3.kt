/*
 * Runs the corpus review queue. verdict and skip send a decision on the head example to DatasetApi
 * inside a coroutine, then finishOne records it locally and loadMore refills the queue once it
 * empties. busy is set before launch and cleared in finally. Failures write a message to error and
 * leave the queue as it was. undo reverses the last finishOne locally, with no API call.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belratia.orbytllm.data.ChatExample
import com.belratia.orbytllm.data.DatasetApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun finishOne(
    reviewed: MutableIntState,
    history: MutableState<List<ChatExample>>,
    queue: MutableState<List<ChatExample>>,
    rec: ChatExample,
) {
    setReviewedCount(reviewed, reviewedCount(reviewed) + 1)
    setHistory(history, historyValue(history) + rec)
    // Filtering by id drops every queued copy of rec: with queue [a, b] and rec a, the queue
    // becomes [b].
    setQueue(queue, queueValue(queue).filter { it.id != rec.id })
}

private fun verdict(
    scope: CoroutineScope,
    queue: MutableState<List<ChatExample>>,
    busy: MutableState<Boolean>,
    notes: MutableState<String>,
    reviewed: MutableIntState,
    history: MutableState<List<ChatExample>>,
    exhausted: MutableState<Boolean>,
    selected: MutableState<String?>,
    cursor: MutableState<Int>,
    error: MutableState<String>,
    status: String,
) {
    // An empty queue returns here before busy is set.
    val rec = queueValue(queue).firstOrNull() ?: return
    setBusy(busy, true)
    scope.launch {
        try {
            // Blank notes are sent as null.
            DatasetApi.reviewChatExample(rec.id, status, notesValue(notes).ifBlank { null })
            finishOne(reviewed, history, queue, rec)
            // Fetch the next chunk once the queue runs dry, unless the corpus is exhausted.
            if (queueValue(queue).isEmpty() && !isExhausted(exhausted)) {
                loadMore(selected, cursor, queue, exhausted)
            }
        } catch (e: Exception) {
            // finishOne is skipped on failure, so rec stays at the head and can be retried.
            setError(error, e.message ?: "Network error")
        } finally {
            // Runs on success and on failure, so busy is always released.
            setBusy(busy, false)
        }
    }
}

private fun skip(
    scope: CoroutineScope,
    queue: MutableState<List<ChatExample>>,
    busy: MutableState<Boolean>,
    reviewed: MutableIntState,
    history: MutableState<List<ChatExample>>,
    exhausted: MutableState<Boolean>,
    selected: MutableState<String?>,
    cursor: MutableState<Int>,
    error: MutableState<String>,
) {
    val rec = queueValue(queue).firstOrNull() ?: return
    setBusy(busy, true)
    scope.launch {
        try {
            // Skip never sends notes, whatever the notes state holds.
            DatasetApi.reviewChatExample(rec.id, "skipped", null)
            finishOne(reviewed, history, queue, rec)
            if (queueValue(queue).isEmpty() && !isExhausted(exhausted)) {
                loadMore(selected, cursor, queue, exhausted)
            }
        } catch (e: Exception) {
            setError(error, e.message ?: "Network error")
        } finally {
            setBusy(busy, false)
        }
    }
}

private fun undo(
    history: MutableState<List<ChatExample>>,
    queue: MutableState<List<ChatExample>>,
    reviewed: MutableIntState,
) {
    val last = historyValue(history).lastOrNull() ?: return
    setHistory(history, historyValue(history).dropLast(1))
    // The restored example goes back to the front, so it becomes the next head.
    setQueue(queue, listOf(last) + queueValue(queue))
    // The count is clamped, so undo at 0 stays 0.
    setReviewedCount(reviewed, (reviewedCount(reviewed) - 1).coerceAtLeast(0))
}

/**
 * Only stores the value; it triggers no reload.
 */
fun selectedChanged(
    selected: MutableState<String?>,
    value: String?,
): Unit = setSelected(selected, value)

fun notesChanged(
    notes: MutableState<String>,
    value: String,
): Unit = setNotes(notes, value)
