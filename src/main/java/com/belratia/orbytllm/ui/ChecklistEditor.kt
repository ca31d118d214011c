/*
 * Shows either an editable list of draft items or a single question field, depending on the
 * clarify flag. The caller owns the items, the flag and the question text. Every edit goes back
 * out through onItemsChange, onClarify or onClarifyQuestion as a new list or value. Each row card
 * gets callbacks and move flags built from its index. The add card keeps its chosen bucket and
 * typed text in its own remembered state until Add is pressed.
 */
package com.belratia.orbytllm.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belratia.orbytllm.R
import com.belratia.orbytllm.data.Buckets
import com.belratia.orbytllm.data.DraftItem

/**
 * Editor for a list of intent rows: reorder, remove and add rows, plus a
 * "clarify" toggle that swaps the list for a single question field.
 * [enabled] gates *all* edits.
 */
@Composable
fun ChecklistEditor(
    items: List<DraftItem>,
    clarify: Boolean,
    clarifyQuestion: String,
    enabled: Boolean,
    onItemsChange: (List<DraftItem>) -> Unit,
    onClarify: (Boolean) -> Unit,
    onClarifyQuestion: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Clarify mode only hides the item list and never clears it, so switching back with
        // onClarify(false) shows the same items.
        if (clarify) {
            EditorLabel("CLARIFY — QUESTION TO ASK")
            OutlinedTextField(
                value = clarifyQuestion,
                onValueChange = onClarifyQuestion,
                enabled = enabled,
                placeholder = { Text("Question…") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            TextButton(onClick = { onClarify(false) }, enabled = enabled) {
                Text("Use intent list instead →")
            }
        } else {
            EditorLabel("INTENTS · ${items.size}")
            // Rows are numbered from 1 for display, but the callbacks use the 0-based index i.
            // Each edit copies items with toMutableList and emits the new list, leaving the passed
            // list as it was. For example, with [A, B, C] and i = 2, moving up runs removeAt(2),
            // which returns C and leaves [A, B], then add(1, C), giving [A, C, B]. canUp and
            // canDown keep i - 1 and i + 1 in range, so the first row cannot move up and the last
            // row cannot move down.
            items.forEachIndexed { i, item ->
                IntentItemCard(
                    num = i + 1,
                    item = item,
                    enabled = enabled,
                    canUp = i > 0,
                    canDown = i < items.lastIndex,
                    onMoveUp = {
                        onItemsChange(items.toMutableList().apply { add(i - 1, removeAt(i)) })
                    },
                    onMoveDown = {
                        onItemsChange(items.toMutableList().apply { add(i + 1, removeAt(i)) })
                    },
                    onRemove = { onItemsChange(items.toMutableList().apply { removeAt(i) }) },
                )
            }
            // New items are always appended at the end, using whatever bucket and trimmed
            // instruction AddIntentCard passes in.
            AddIntentCard(
                enabled = enabled,
                onAdd = { bucket, instruction ->
                    onItemsChange(items + DraftItem(bucket, instruction))
                },
            )
            TextButton(onClick = { onClarify(true) }, enabled = enabled) {
                Text("Ask a clarifying question instead →")
            }
        }
    }
}

/**
 * Lays out one row with its number, bucket pill, instruction text, reorder arrows and remove
 * button. An arrow is active only when both enabled and its direction flag are true, while remove
 * depends on enabled alone.
 */
@Composable
private fun IntentItemCard(
    num: Int,
    item: DraftItem,
    enabled: Boolean,
    canUp: Boolean,
    canDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onRemove: () -> Unit,
) {
    OrbCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        ) {
            Text(
                "$num",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            Pill(item.bucket, bucketColor(item.bucket))
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the instruction all leftover width, so the arrows and remove button
            // keep their size. Long text stops at three lines with an ellipsis. A blank or
            // whitespace-only instruction shows a placeholder in the dimmer colour.
            Text(
                item.instruction.ifBlank { "(no instruction)" },
                style = MaterialTheme.typography.bodyMedium,
                color = if (item.instruction.isBlank()) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ReorderArrow(R.drawable.ic_arrow_up, "Move up", enabled && canUp, onMoveUp)
                ReorderArrow(R.drawable.ic_arrow_down, "Move down", enabled && canDown, onMoveDown)
            }
            IconButton(onClick = onRemove, enabled = enabled) {
                Icon(
                    painterResource(R.drawable.ic_close),
                    contentDescription = "Remove",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Uses a plain clickable icon rather than an IconButton. When inactive, clicks are turned off and
 * the tint drops to 25% alpha to show the disabled state.
 */
@Composable
private fun ReorderArrow(iconRes: Int, label: String, active: Boolean, onClick: () -> Unit) {
    Icon(
        painterResource(iconRes),
        contentDescription = label,
        modifier = Modifier
            .size(24.dp)
            .clickable(onClick = onClick, enabled = active),
        tint = if (active) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
        },
    )
}

@Composable
private fun AddIntentCard(
    enabled: Boolean,
    onAdd: (bucket: String, instruction: String) -> Unit,
) {
    // Both values survive recomposition through remember but belong only to this card. After an
    // add, instruction is reset, while the bucket choice stays selected and starts as "Task".
    var bucket by remember { mutableStateOf("Task") }
    var instruction by remember { mutableStateOf("") }
    OrbCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(14.dp),
        ) {
            EditorLabel("ADD INTENT")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Draws one chip per entry in Buckets.ALL, each with equal weight, so the chips
                // share the row width evenly. Tapping a chip only changes the local bucket.
                Buckets.ALL.forEach { b ->
                    BucketChip(
                        label = b,
                        color = bucketColor(b),
                        selected = bucket == b,
                        enabled = enabled,
                        onClick = { bucket = b },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            OutlinedTextField(
                value = instruction,
                onValueChange = { instruction = it },
                enabled = enabled,
                placeholder = { Text("Instruction…") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            // onAdd reads the trimmed instruction before the field is cleared. Swapping these two
            // steps would pass an empty string.
            Button(
                onClick = {
                    onAdd(bucket, instruction.trim())
                    instruction = ""
                },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add") }
        }
    }
}

/**
 * Shared small, dim heading style used for every section label in this editor.
 */
@Composable
private fun EditorLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
