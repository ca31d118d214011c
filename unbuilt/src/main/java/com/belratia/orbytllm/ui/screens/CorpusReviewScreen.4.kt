/*
 * Turns each of the review screen's three verdict clicks into one call of corpusReviewVerdict, so
 * every verdict takes the same path and differs only in the string passed last: "verified",
 * "needs_work" or "rejected". Each wrapper takes the coroutine scope plus nine Compose state
 * holders (queue, busy flag, notes, reviewed count, history, exhausted flag, selection, cursor and
 * error). It passes them on as received, in the order they are declared. The three wrappers share
 * that parameter list, so a change to corpusReviewVerdict's parameters has to be made in all three
 * alike.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.data.ChatCorpusCursor
import com.belratia.orbytllm.data.ChatCorpusExample
import com.belratia.orbytllm.data.ChatCorpusSummary
import kotlinx.coroutines.CoroutineScope

// Click handlers for the three review verdict buttons.
private fun onVerifiedClick(
    scope: CoroutineScope,
    queue: androidx.compose.runtime.MutableState<List<ChatCorpusExample>>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    notes: androidx.compose.runtime.MutableState<String>,
    reviewed: androidx.compose.runtime.MutableIntState,
    history: androidx.compose.runtime.MutableState<List<ChatCorpusExample>>,
    exhausted: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<Int?>,
    cursor: androidx.compose.runtime.MutableState<ChatCorpusCursor?>,
    error: androidx.compose.runtime.MutableState<String?>,
) = corpusReviewVerdict(
    scope,
    queue,
    busy,
    notes,
    reviewed,
    history,
    exhausted,
    selected,
    cursor,
    error,
    "verified"
)

/**
 * Takes the same ten arguments as the verified handler and passes them in the same order; only the
 * verdict string, "needs_work" with its underscore, differs.
 */
private fun onNeedsWorkClick(
    scope: CoroutineScope,
    queue: androidx.compose.runtime.MutableState<List<ChatCorpusExample>>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    notes: androidx.compose.runtime.MutableState<String>,
    reviewed: androidx.compose.runtime.MutableIntState,
    history: androidx.compose.runtime.MutableState<List<ChatCorpusExample>>,
    exhausted: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<Int?>,
    cursor: androidx.compose.runtime.MutableState<ChatCorpusCursor?>,
    error: androidx.compose.runtime.MutableState<String?>,
) = corpusReviewVerdict(
    scope,
    queue,
    busy,
    notes,
    reviewed,
    history,
    exhausted,
    selected,
    cursor,
    error,
    "needs_work"
)

/**
 * Passes the verdict "rejected". Like the other two handlers, it reads and writes none of the
 * holders itself, so any change to the queue, cursor, history or error state comes from inside
 * corpusReviewVerdict.
 */
private fun onRejectedClick(
    scope: CoroutineScope,
    queue: androidx.compose.runtime.MutableState<List<ChatCorpusExample>>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    notes: androidx.compose.runtime.MutableState<String>,
    reviewed: androidx.compose.runtime.MutableIntState,
    history: androidx.compose.runtime.MutableState<List<ChatCorpusExample>>,
    exhausted: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<Int?>,
    cursor: androidx.compose.runtime.MutableState<ChatCorpusCursor?>,
    error: androidx.compose.runtime.MutableState<String?>,
) = corpusReviewVerdict(
    scope,
    queue,
    busy,
    notes,
    reviewed,
    history,
    exhausted,
    selected,
    cursor,
    error,
    "rejected"
)
