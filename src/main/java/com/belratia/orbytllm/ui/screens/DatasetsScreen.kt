/*
 * Fetches dataset summaries from DatasetApi and renders them as a board, tracking the request as a
 * UiState kept in composition state. The one load function drives the first fetch, the Hero
 * refresh button and the error Retry action. Each of these first resets the state to Loading and
 * then stores Success or Error, so the body switches between spinner, error message, empty message
 * and list. The list opens with a summary card that totals every dataset, followed by one card per
 * dataset showing its kind, record count, verified share and per-status counts.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.R
import com.belratia.orbytllm.data.DatasetApi
import com.belratia.orbytllm.data.DatasetSummary
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.Pill
import com.belratia.orbytllm.ui.SegmentBar
import com.belratia.orbytllm.ui.StateLoading
import com.belratia.orbytllm.ui.StateMessage
import com.belratia.orbytllm.ui.UiState
import com.belratia.orbytllm.ui.statusColor
import com.belratia.orbytllm.ui.theme.OrbAmber
import com.belratia.orbytllm.ui.theme.OrbBlue
import com.belratia.orbytllm.ui.theme.OrbGreen
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbViolet
import kotlinx.coroutines.launch

/** Datasets board backed by DatasetApi. */
@Composable
fun DatasetsScreen(
    modifier: Modifier = Modifier,
    onMenu: () -> Unit = {},
) {
    // Coroutines launched by load are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<UiState<List<DatasetSummary>>>(UiState.Loading) }
    // Setting Loading before launching makes the spinner show at once. The launched coroutine then
    // replaces it with Success or Error. Any Exception becomes an Error carrying its message, or
    // "Network error" when the message is null.
    fun load() {
        state = UiState.Loading
        scope.launch {
            state = try {
                UiState.Success(DatasetApi.listDatasets())
            } catch (e: Exception) {
                UiState.Error(e.message ?: "Network error")
            }
        }
    }
    // Keyed on Unit, so the first fetch runs once on entering composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // This is null while loading or after an error, which leaves the Hero subtitle null and
    // totalRecords at 0.
    val data = (state as? UiState.Success)?.data
    // For example, totals of 1200 and 34 give 1234, which the subtitle shows with the default
    // locale's grouping, such as "1,234".
    val totalRecords = data?.sumOf { it.total } ?: 0

    Column(modifier.fillMaxSize()) {
        Hero(
            title = "Datasets",
            subtitle = data?.let { "${it.size} datasets · ${"%,d".format(totalRecords)} records" },
            accent = OrbBlue,
            onMenu = onMenu,
            onRefresh = ::load,
        )
        // Binding state to s lets the Error and Success branches read their fields through smart
        // casts.
        when (val s = state) {
            UiState.Loading -> StateLoading("Loading datasets…")
            is UiState.Error -> StateMessage(
                glyph = R.drawable.ic_help,
                title = "Couldn't reach the API",
                body = s.message,
                accent = OrbRed,
                actionLabel = "Retry",
                onAction = ::load,
            )
            is UiState.Success -> {
                // An empty successful list shows a message with no action button rather than an
                // empty LazyColumn.
                if (s.data.isEmpty()) {
                    StateMessage(
                        glyph = R.drawable.ic_nav_datasets,
                        title = "No datasets yet",
                        body = "Seed the API to see datasets here.",
                        accent = OrbBlue,
                    )
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        item { SummaryCard(s.data) }
                        // Items are keyed by slug, and LazyColumn requires keys to be unique, so
                        // two datasets sharing a slug would make it throw.
                        items(s.data, key = { it.slug }) { ds -> DatasetCard(ds) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SummaryCard(list: List<DatasetSummary>) {
    val total = list.sumOf { it.total }
    // A dataset whose counts map has no "verified" entry adds 0 to this sum.
    val verified = list.sumOf { it.counts["verified"] ?: 0 }
    OrbCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatCol("%,d".format(list.size), "datasets", OrbBlue)
            VDivider()
            StatCol("%,d".format(total), "records", MaterialTheme.colorScheme.onSurface)
            VDivider()
            StatCol("%,d".format(verified), "verified", OrbGreen)
        }
    }
}

@Composable
private fun RowScope.StatCol(value: String, label: String, color: Color) {
    // weight(1f) gives each of the three stat columns an equal share of the row, which is why this
    // needs the RowScope receiver.
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(2.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws a 1dp by 34dp line in the outline color between the stat columns.
 */
@Composable
private fun VDivider() =
    Box(Modifier.height(34.dp).width(1.dp).background(MaterialTheme.colorScheme.outline))

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DatasetCard(ds: DatasetSummary) {
    OrbCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    ds.name,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(8.dp))
                // The pill's color comes from kindColor, so unrecognised kinds get the dim text
                // color.
                Pill(ds.kind, kindColor(ds.kind))
            }
            Text(
                ds.slug,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "%,d".format(ds.total),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "records",
                    modifier = Modifier.padding(bottom = 3.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This weighted spacer pushes the verified percentage to the right edge of the
                // row.
                Spacer(Modifier.weight(1f))
                val verified = ds.counts["verified"] ?: 0
                if (verified > 0) {
                    // Integer division truncates the percentage, and coerceAtLeast(1) avoids
                    // division by zero when total is 0. For example, 37 verified of 120 gives 3700
                    // / 120 = 30%.
                    Text(
                        "${verified * 100 / ds.total.coerceAtLeast(1)}% verified",
                        modifier = Modifier.padding(bottom = 3.dp),
                        color = OrbGreen,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // SegmentBar receives the same counts map that the pills below list entry by entry.
            SegmentBar(ds.counts)
            Spacer(Modifier.height(12.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Adds one pill per status entry in the map's iteration order, each colored by
                // statusColor for its key.
                ds.counts.forEach { (k, v) ->
                    Pill("$k ${"%,d".format(v)}", statusColor(k))
                }
            }
        }
    }
}

/**
 * Maps the four known kind strings to accent colors, and any other string falls back to
 * OrbTextDim.
 */
private fun kindColor(kind: String): Color = when (kind) {
    "external" -> OrbBlue
    "eval" -> OrbViolet
    "pool" -> OrbAmber
    "train" -> OrbGreen
    else -> OrbTextDim
}
