package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.data.ChatCorpusSummary

@Composable
private fun SourceFilterRow(
    open: MutableState<Boolean>,
    selected: String?,
) {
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
        // A null selection reads "all sources", matching the menu item that passes null. The
        // weight takes the leftover width, pushing the arrow to the right edge.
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

/**
 * The ColumnScope receiver lets these items sit directly inside a dropdown menu's content.
 */
@Composable
private fun ColumnScope.SourceFilterMenuItems(
    onSelect: (String?) -> Unit,
    summaries: List<ChatCorpusSummary>,
    open: MutableState<Boolean>,
) {
    // Both kinds of item report the choice before closing the menu.
    DropdownMenuItem(
        text = { Text("all sources") },
        onClick = {
            onSelect(null)
            open.value = false
        },
    )
    // Every summary gets an item; a summary with no "unverified" count shows 0 to review rather
    // than being left out.
    summaries.forEach { datasets ->
        // Entries not yet verified are the ones left to review
        val todo = datasets.counts["unverified"] ?: 0
        DropdownMenuItem(
            text = { Text("${datasets.dataset}  ($todo to review)") },
            onClick = {
                onSelect(datasets.dataset)
                open.value = false
            },
        )
    }
}
