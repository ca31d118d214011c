/*
 * Draws the settings screen, with an update card, per-agent notification switches and a static
 * about card. The auto-check flag and the muted agents are read from `Updater` and `NotifyPrefs`
 * once, on first composition. After that, each switch writes the stored setting and updates the local state
 * together. A manual update check runs in a composition-scoped coroutine and reports back through
 * three setter callbacks. A non-null `found` value opens `UpdateDialog`, and dismissing it clears
 * the value.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.Fcm
import com.belratia.orbytllm.NotifyPrefs
import com.belratia.orbytllm.data.UpdateInfo
import com.belratia.orbytllm.data.Updater
import com.belratia.orbytllm.data.checkNowResult
import com.belratia.orbytllm.ui.Hero
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.UpdateDialog
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbTextMuted
import com.belratia.orbytllm.ui.theme.OrbViolet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings: update checks (on launch + manual), agent-turn notifications
 *  and app info. */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier, onMenu: () -> Unit = {}) {
    // `context` is passed to every preference read and write below. `scope` is cancelled when this
    // screen leaves composition, which also cancels any update check it launched.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // `remember` reads the stored flag only on first composition. From then on the switch handler
    // keeps this copy and the stored value in step.
    var autoUpdate by remember { mutableStateOf(Updater.isAutoCheckEnabled(context)) }
    // While `checking` is true the button is disabled, so only one manual check runs at a time.
    // Only the callback handed to `checkForUpdates` can set it back.
    var checking by remember { mutableStateOf(false) }
    // A null `status` hides the status text under the button.
    var status by remember { mutableStateOf<String?>(null) }
    // When this is non-null, `UpdateDialog` is shown at the bottom of the screen.
    var found by remember { mutableStateOf<UpdateInfo?>(null) }

    // Holds the keys of muted agents. A switch shows on when its agent's key is absent from this
    // set.
    var muted by remember { mutableStateOf<Set<String>>(NotifyPrefs.muted(context)) }
    // A null value hides the message under the agent switches. It is set only when syncing the
    // preferences returns false.
    var notifyStatus by remember { mutableStateOf<String?>(null) }

    Column(modifier.fillMaxSize()) {
        Hero(
            title = "Settings",
            subtitle = "Updates, notifications & app info",
            accent = OrbViolet,
            onMenu = onMenu,
        )

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionLabel("Updates")
            OrbCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Auto-check on launch",
                                style = MaterialTheme.typography.titleMedium, color = OrbText)
                            Text("Looks for a new build at most once every 6 hours.",
                                style = MaterialTheme.typography.bodySmall, color = OrbTextMuted)
                        }
                        // Updates the on-screen state and the stored setting in the same handler,
                        // so the two cannot drift apart.
                        Switch(checked = autoUpdate, onCheckedChange = {
                            autoUpdate = it
                            Updater.setAutoCheckEnabled(context, it)
                        })
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("Installed: v1.0.33 (code 36)",
                        style = MaterialTheme.typography.bodySmall, color = OrbTextMuted)
                    Spacer(Modifier.height(10.dp))
                    // The click sets `checking` and clears the old `status` before launching, so a
                    // stale result disappears as soon as a new check starts.
                    OutlinedButton(
                        enabled = !checking,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            checking = true
                            status = null
                            scope.launch { checkForUpdates(userInitiated = true, { found = it }, { status = it }, { checking = it }) }
                        },
                    ) { Text(if (checking) "Checking…" else "Check for updates") }
                    // Drawn only while a check has reported a message.
                    status?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, style = MaterialTheme.typography.bodySmall, color = OrbTextMuted)
                    }
                }
            }

            SectionLabel("Notifications")
            OrbCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Agent turns", style = MaterialTheme.typography.titleMedium, color = OrbText)
                    Text("A ping when a coding agent on your computer finishes a turn. "
                            + "Moderation alerts, answers and code approvals always come through.",
                        style = MaterialTheme.typography.bodySmall, color = OrbTextMuted)
                    // Each entry is destructured into the stored agent key and the label shown to
                    // the user.
                    NotifyPrefs.AGENTS.forEach { (agent, label) ->
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyLarge, color = OrbText)
                            // The switch is inverted relative to storage: switching agent "a" off
                            // calls `setMuted(a, true)`. The whole set is then re-read, so the
                            // switch reflects what was actually stored. A true result from
                            // `syncPreferences` clears the message, and a false one shows it.
                            Switch(
                                checked = agent !in muted,
                                onCheckedChange = { on ->
                                    NotifyPrefs.setMuted(context, agent, !on)
                                    muted = NotifyPrefs.muted(context)
                                    notifyStatus = if (Fcm.syncPreferences(context)) null
                                        else "Saved. It reaches the server once this phone has a push token."
                                },
                            )
                        }
                    }
                    notifyStatus?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, style = MaterialTheme.typography.bodySmall, color = OrbTextMuted)
                    }
                }
            }

            // Every value in this card is a fixed string and is never read from the build.
            SectionLabel("About")
            OrbCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    AboutRow("Version", "v1.0.33")
                    AboutRow("License", "PolyForm Noncommercial 1.0.0")
                    AboutRow("Source", "git.example/app")
                    AboutRow("Issues", "git.example/app/issues")
                }
            }
        }
    }

    // Placed outside the `Column` so the dialog overlays the screen. Dismissing it sets `found` to
    // null, which removes the dialog on the next composition.
    found?.let { UpdateDialog(it, onDismiss = { found = null }) }
}

/**
 * Uppercases the text it is given, so callers can pass ordinary casing.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text.uppercase(), style = MaterialTheme.typography.labelMedium,
        color = OrbTextDim,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 2.dp))
}

/**
 * The 84dp label column keeps all values lined up. Each value takes the remaining width through
 * `weight(1f)`.
 */
@Composable
private fun AboutRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.width(84.dp), style = MaterialTheme.typography.bodySmall, color = OrbTextMuted)
        Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = OrbText)
    }
}

/**
 * Runs the update check and reports through the callbacks: the update found, a status line, and
 * whether a check is running. The status line is for a check the user asked for.
 */
internal suspend fun checkForUpdates(
    userInitiated: Boolean,
    onFound: (UpdateInfo) -> Unit,
    onStatus: (String?) -> Unit,
    onChecking: (Boolean) -> Unit,
) {
    onChecking(true)
    try {
        when (val result = withContext(Dispatchers.IO) { checkNowResult() }) {
            is Updater.CheckResult.Update -> {
                onFound(result.info)
                if (userInitiated) onStatus("Version ${result.info.versionName} is available.")
            }
            Updater.CheckResult.UpToDate -> if (userInitiated) onStatus("You're on the latest version.")
            Updater.CheckResult.Failed -> if (userInitiated) onStatus("Couldn't reach the update server.")
        }
    } finally {
        onChecking(false)
    }
}
