/*
 * The shared building blocks of every page: the Hero header (menu, title, subtitle, undo, refresh
 * and extra actions), the card surface, status pills and the segment bar, the loading and message
 * states, and the colours that statuses and intent buckets are drawn in.
 */
package com.belratia.orbytllm.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.ui.theme.OrbAmber
import com.belratia.orbytllm.ui.theme.OrbBlue
import com.belratia.orbytllm.ui.theme.OrbBorder
import com.belratia.orbytllm.ui.theme.OrbGreen
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbSurface
import com.belratia.orbytllm.ui.theme.OrbSurfaceHi
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbTextMuted
import com.belratia.orbytllm.ui.theme.OrbViolet

/**
 * A page header: the menu button that lists the tab's pages, the title with its accent-coloured
 * subtitle, and the optional undo, refresh and extra actions on the right. A null action hides
 * its button.
 */
@Composable
fun Hero(
    title: String,
    subtitle: String?,
    accent: Color,
    onMenu: () -> Unit,
    onUndo: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    headerRight: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onMenu) { Icon(Icons.Filled.Menu, contentDescription = "Pages", tint = OrbTextMuted) }
        Column(Modifier.weight(1f)) {
            Text(title, color = OrbText, style = MaterialTheme.typography.headlineSmall, maxLines = 1)
            if (subtitle != null) {
                Text(subtitle, color = accent, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        if (onUndo != null) TextButton(onClick = onUndo) { Text("Undo", color = accent) }
        if (onRefresh != null) {
            IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = OrbTextMuted) }
        }
        headerRight()
    }
}

/** The raised, bordered card every list item and panel sits on. */
@Composable
fun OrbCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = OrbSurface,
        border = BorderStroke(1.dp, OrbBorder),
    ) { Column(content = content) }
}

/** A small label on a tint of [color]. */
@Composable
fun Pill(text: String, color: Color) {
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** One bar split into a segment per status, each as wide as its share of the total. */
@Composable
fun SegmentBar(counts: Map<String, Int>) {
    Row(
        Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(OrbSurfaceHi),
    ) {
        counts.filterValues { it > 0 }.forEach { (status, n) ->
            Box(Modifier.weight(n.toFloat()).fillMaxSize().background(statusColor(status)))
        }
    }
}

/** A centred spinner with what is loading. */
@Composable
fun StateLoading(text: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(12.dp))
        Text(text, color = OrbTextMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A centred message (empty, done or failed) with an optional action button. */
@Composable
fun StateMessage(
    glyph: Int,
    title: String,
    body: String,
    accent: Color,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(painterResource(glyph), contentDescription = null, tint = accent, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        Text(title, color = OrbText, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(body, color = OrbTextMuted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** The colour of a record or review status; an unknown status is dim. */
fun statusColor(status: String): Color = when (status) {
    "verified" -> OrbGreen
    "labeled" -> OrbBlue
    "flagged", "needs_work" -> OrbAmber
    "rejected" -> OrbRed
    "skipped" -> OrbViolet
    else -> OrbTextDim
}

/** The colour of an intent bucket (see Buckets); "clarify" and unknown buckets have their own. */
fun bucketColor(bucket: String): Color = when (bucket) {
    "Task" -> OrbBlue
    "Info" -> OrbGreen
    "Chat" -> OrbViolet
    "Other" -> OrbAmber
    "clarify" -> OrbRed
    else -> OrbTextDim
}

/** A selectable bucket choice, filled with a tint of [color] while selected. */
@Composable
fun BucketChip(
    label: String,
    color: Color,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = if (selected) color.copy(alpha = 0.2f) else OrbSurfaceHi,
        border = BorderStroke(1.dp, if (selected) color else OrbBorder),
    ) {
        Text(
            label,
            color = if (selected) color else OrbTextMuted,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
}
