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
 * Takes the same state as onVerifiedClick. Only the verdict string differs.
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
 * Takes the same state as onVerifiedClick. Only the verdict string differs.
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

/**
 * Source filter: a full-width surface showing the [selected] source that,
 * when [enabled] and clicked, opens a dropdown built from [summaries].
 */
@Composable
private fun SourceFilterBar(
    summaries: List<ChatCorpusSummary>,
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Starts closed. remember keeps the flag across recompositions, including when summaries or
    // selected change.
    val open = remember { mutableStateOf(false) }
    // DropdownMenu positions itself against its parent, so this Box is the anchor that makes the
    // menu drop from the bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // enabled is passed here and also checked again in the click handler, so the open flag
        // depends only on the value captured at this composition.
        Surface(
            onClick = { openSourceFilterBarIfEnabled(enabled, open) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            sourceFilterLabel(selected)
        }
        // Visibility follows open alone, so enabled turning false does not collapse a menu that is
        // already showing.
        DropdownMenu(
            expanded = isSourceFilterBarOpen(open),
            onDismissRequest = { dismissSourceFilterMenu(open) },
        ) {
            // this is the menu's ColumnScope receiver. It is handed on so the items lay out inside
            // the dropdown column, and open is passed with it.
            sourceFilterMenuItems(
                onSelect = onSelect,
                summaries = summaries,
                open = open,
                scope = this,
            )
        }
    }
}

private fun isSourceFilterBarOpen(open: MutableState<Boolean>): Boolean = open.value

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
    // The menu only opens while enabled. A disabled bar leaves open untouched, so a menu that is
    // already open stays open until it is dismissed.
    if (enabled) {
        setSourceFilterBarOpen(open, true)
    }
}
