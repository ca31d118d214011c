/*
 * The moderation decisions feed, newest first and a page at a time, filtered to flagged decisions
 * or to one source (a deep link's source_id preselects it; tapping a decision's source picks it).
 * A decision can be flagged with a suggested action and a reason, and unflagged; a display name
 * can be banned, with the account counts the server reports.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.data.ModDecision
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.Pill
import com.belratia.orbytllm.ui.StateLoading
import com.belratia.orbytllm.ui.theme.OrbAmber
import com.belratia.orbytllm.ui.theme.OrbBlue
import com.belratia.orbytllm.ui.theme.OrbRed
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbTextMuted
import com.belratia.orbytllm.ui.theme.OrbViolet
import kotlinx.coroutines.launch

/** The actions a flag can suggest instead of the decision's own. */
private val SUGGESTED = listOf("none", "warn", "shadow_ban", "ban")

/**
 * Decisions feed. Every server call runs through act, which owns the error line, the key prompt
 * and the loading flag. page loads the first page or appends the next one, and changing
 * flaggedOnly or source reloads from the first page.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DecisionsScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}, sourceId: String? = null) {
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<ModDecision>>(emptyList()) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // True at start when no key is stored; it is also set when any call is rejected.
    var keyPrompt by remember { mutableStateOf(!ModerationApi.hasKey()) }
    var flaggedOnly by remember { mutableStateOf(false) }
    // Keyed on sourceId so a new deep link resets the filter; the chip and the source buttons
    // change it locally.
    var source by remember(sourceId) { mutableStateOf(sourceId) }
    // The decision whose flag form is open, with the form's values.
    var flagging by remember { mutableStateOf<Long?>(null) }
    // suggested and reason are reset each time a decision's Flag button opens the form.
    var suggested by remember { mutableStateOf("none") }
    var reason by remember { mutableStateOf("") }
    var banName by remember { mutableStateOf("") }
    // Stays shown until the next ban replaces it.
    var banResult by remember { mutableStateOf<String?>(null) }
    // The decisions whose rules and evidence are shown.
    var expanded by remember { mutableStateOf(emptySet<Long>()) }

    // Clears the error, runs block in the screen's scope, turns a rejected key into the prompt and
    // any other failure into the error line, and always clears loading. Only load sets loading, so
    // paging, flags and bans never bring back the spinner.
    fun act(block: suspend () -> Unit) {
        error = null
        scope.launch {
            try { block() } catch (e: ModerationApi.Unauthorized) { keyPrompt = true } catch (e: Exception) {
                error = e.message ?: "Network error"
            } finally { loading = false }
        }
    }
    // The first page replaces the list; a later one, asked for with the last decision's id, is appended.
    fun page(first: Boolean) = act {
        // The cursor is the id of the last decision held; with nothing held it is null, which is
        // the same request as a first page.
        val p = ModerationApi.decisions(if (first) null else items.lastOrNull()?.id, flaggedOnly, source)
        // distinctBy keeps the first copy of an id, so overlap between pages isn't shown twice.
        // Example: held ids 9, 8, 7 and a page of 7, 6 give 9, 8, 7, 6.
        items = if (first) p.items else (items + p.items).distinctBy { it.id }
        // Drives the Load more row at the end of the list.
        hasMore = p.hasMore
    }
    // The spinner only replaces an empty list, so a refresh keeps the old decisions visible until
    // the first page replaces them.
    fun load() { loading = true; page(first = true) }
    // Swaps in the copy the server returns for flag or unflag, matched by id, leaving the order
    // and the other decisions untouched.
    fun replace(d: ModDecision) { items = items.map { if (it.id == d.id) d else it } }
    // Runs on entry and whenever the switch or the source filter changes, always from the first
    // page.
    LaunchedEffect(flaggedOnly, source) { load() }

    Column(modifier.fillMaxSize()) {
        Hero("Decisions", source?.let { "Source: $it" } ?: "All sources", OrbBlue, onMenu, onRefresh = ::load)
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Switch(flaggedOnly, onCheckedChange = { flaggedOnly = it })
            Text("Flagged only", color = OrbText, modifier = Modifier.padding(start = 8.dp).weight(1f))
            // Shown only while a source filter is set; tapping it clears the filter, and the
            // effect reloads all sources.
            source?.let { FilterChip(true, onClick = { source = null }, label = { Text("$it ✕") }) }
        }
        error?.let { Text(it, color = OrbRed, modifier = Modifier.padding(horizontal = 16.dp)) }
        when {
            // With a key stored, the prompt can only come from a rejection, so hasKey picks the
            // rejected wording; saving hides the prompt and reloads.
            keyPrompt -> KeyPrompt(ModerationApi.hasKey()) { keyPrompt = false; load() }
            loading && items.isEmpty() -> StateLoading("Loading decisions…")
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The ban form is the list's first item, so it scrolls with the decisions.
                item {
                    OrbCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(banName, { banName = it }, label = { Text("Display name to ban") },
                                singleLine = true, modifier = Modifier.fillMaxWidth())
                            Button(enabled = banName.isNotBlank(), onClick = {
                                act {
                                    val r = ModerationApi.banName(banName)
                                    val c = r.counts
                                    // Example: a new ban of "x" with counts 3, 2, 1, 0, 0 reads
                                    // Banned "x": 3 account(s), 2 banned now, 1 already banned, 0
                                    // admin(s), 0 on legal hold; without counts only the first
                                    // part shows.
                                    banResult = (if (r.alreadyBanned) "\"${r.name}\" was already banned" else "Banned \"${r.name}\"") +
                                        (c?.let { ": ${it.accounts} account(s), ${it.toBan} banned now, ${it.alreadyBanned} already banned, " +
                                            "${it.admins} admin(s), ${it.legalHold} on legal hold" } ?: "")
                                    banName = ""
                                    // Reloads the first page so the account pills reflect the ban;
                                    // page runs as its own act.
                                    page(first = true)
                                }
                            }) { Text("Ban name") }
                            banResult?.let { Text(it, color = OrbAmber, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                items(items, key = { it.id }) { d ->
                    OrbCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Falls back to the device id when there is no display name.
                                Text(d.displayName ?: d.deviceId, color = OrbText, style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.weight(1f))
                                if (!d.accountExists) Pill("no account", OrbTextDim)
                                if (d.accountBanned) Pill("banned", OrbRed)
                                if (d.accountShadowBanned) Pill("shadow banned", OrbViolet)
                            }
                            Text(d.deviceId + (d.reviewedAt?.let { " · $it" } ?: ""), color = OrbTextMuted, style = MaterialTheme.typography.labelSmall)
                            // Tapping a source filters the feed to it, which reloads through the
                            // effect.
                            d.sourceId?.let { s -> TextButton(onClick = { source = s }) { Text("Source: $s") } }
                            Verdict(d.action, d.confidence, d.minorConcern, d.summary, d.rules, d.evidence, d.counterEvidence, d.overrides, d.id in expanded)
                            // expanded is replaced with a new set rather than changed in place, so
                            // the toggle recomposes.
                            TextButton(onClick = { expanded = if (d.id in expanded) expanded - d.id else expanded + d.id }) {
                                Text(if (d.id in expanded) "Less" else "Details")
                            }
                            val fb = d.feedback
                            // Existing feedback wins over an open form, and only the decision
                            // whose id is in flagging shows the form; any other decision shows
                            // Flag.
                            when {
                                fb != null -> {
                                    Text("Flagged: suggest ${fb.suggestedAction} — ${fb.reason}", color = OrbAmber)
                                    OutlinedButton(onClick = { act { replace(ModerationApi.unflag(d.id)) } }) { Text("Unflag") }
                                }
                                // flagging holds one id, so opening another decision's form closes
                                // this one.
                                flagging == d.id -> {
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        SUGGESTED.forEach { a -> FilterChip(suggested == a, onClick = { suggested = a }, label = { Text(a) }) }
                                    }
                                    OutlinedTextField(reason, { reason = it }, label = { Text("Reason") }, modifier = Modifier.fillMaxWidth())
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // The reason must be non-blank and is sent trimmed;
                                        // flagging clears only after the flag succeeds, so a
                                        // failure leaves the form open with its values.
                                        Button(enabled = reason.isNotBlank(), onClick = {
                                            act { replace(ModerationApi.flag(d.id, suggested, reason.trim())); flagging = null }
                                        }) { Text("Send flag") }
                                        TextButton(onClick = { flagging = null }) { Text("Cancel") }
                                    }
                                }
                                else -> OutlinedButton(onClick = { flagging = d.id; suggested = "none"; reason = "" }) {
                                    Text("Flag")
                                }
                            }
                        }
                    }
                }
                // Shown only while the last page reported more.
                if (hasMore) item { TextButton(onClick = { page(first = false) }) { Text("Load more") } }
            }
        }
    }
}
