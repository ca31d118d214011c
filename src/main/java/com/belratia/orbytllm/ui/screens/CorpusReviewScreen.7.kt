package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.data.ChatCorpusSummary
import com.belratia.orbytllm.data.ChatExample
import com.belratia.orbytllm.ui.Pill
import com.belratia.orbytllm.ui.theme.orbAmber
import com.belratia.orbytllm.ui.theme.orbBlue
import com.belratia.orbytllm.ui.theme.orbViolet

// Order in which review states are listed in the summary counts.
private val REVIEW_ORDER = listOf("unverified", "verified", "needs_work", "rejected", "skipped")

// Draws the details of one reviewed example: its tags, the counts of review states,
// its conversation and the reply under review.
@Composable
private fun ReviewerRecordContent(summary: ChatCorpusSummary?, rec: ChatExample) {
    Column(modifier = Modifier.padding(16.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Pill(rec.dataset, orbBlue)
            Pill(rec.split, orbViolet)
            // A blank mood shows as "Neutral" rather than an empty pill.
            Pill(rec.responseMood.ifBlank { "Neutral" }, orbAmber)
        }
        // With no summary, the counts row and the spacer above it are both left out.
        if (summary != null) {
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only the statuses listed in REVIEW_ORDER are shown, in that order; any other key
                // in summary.counts is never drawn.
                REVIEW_ORDER.forEach { status ->
                    val count = summary.counts[status] ?: 0
                    // A missing status counts as 0, and zero counts get no pill.
                    if (count > 0) {
                        // Underscores become spaces, so "needs_work" with 3 reads "needs work 3".
                        Pill("${status.replace('_', ' ')} $count", reviewColor(status))
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("CONVERSATION", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        rec.context.forEach { TurnBubble(it.role, it.text, highlight = false) }
        Spacer(Modifier.height(12.dp))
        Text("REPLY UNDER REVIEW", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        // Only the reply is highlighted, which sets it apart from the context turns above.
        TurnBubble("bot", rec.response, highlight = true)
    }
}
