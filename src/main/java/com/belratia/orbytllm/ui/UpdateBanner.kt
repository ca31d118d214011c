/*
 * Shows an update dialog that downloads a new APK through Updater, shows its progress and hands
 * the file to the installer, plus a composable that runs a background check and opens that dialog.
 * UpdateDialog moves through three stages kept in remembered state: Prompt, Downloading and
 * NeedsPermission. If install permission is missing after a download, the file is kept and the
 * settings screen's result callback tries the install again. UpdateBanner owns the found
 * UpdateInfo and clears it on dismiss, which removes the dialog from composition.
 */
package com.belratia.orbytllm.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.data.UpdateInfo
import com.belratia.orbytllm.data.Updater
import java.io.File
import kotlinx.coroutines.launch

/**
 * The update dialog: "<newVersion> is available — You have <current>" + Update/Later.
 *
 * @param persistDismissOnLater when true (auto-check), tapping Later remembers this
 *   version so the banner won't re-prompt for it.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    persistDismissOnLater: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stage drives both the extra dialog content and which confirm button is shown.
    val stage = remember { mutableStateOf(Stage.Prompt) }
    val progress = remember { mutableFloatStateOf(0f) }
    // Keeps the finished download so the permission callback, which runs after returning from
    // settings, can install it without downloading again.
    val downloadedApk = remember { mutableStateOf<File?>(null) }

    // The activity result itself is not read; the callback checks canInstall again and stays on
    // NeedsPermission if access is still off, so Allow remains offered.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val apk = downloadedApk.value
        if (apk != null && Updater.canInstall(context)) {
            Updater.install(context, apk)
            onDismiss()
        } else {
            stage.value = Stage.NeedsPermission
        }
    }

    // While busy, both buttons are disabled and outside taps are ignored.
    val busy = stage.value == Stage.Downloading

    // Blocking dismissal matters because, in UpdateBanner, onDismiss removes this dialog, which
    // cancels the rememberCoroutineScope and with it a running download.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Update available") },
        text = {
            Column {
                Text("OrbytLLM ${info.versionName} (code ${info.versionCode}) is available.\nYou have 1.0.20 (code 21).")
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(info.notes, style = MaterialTheme.typography.bodySmall)
                }
                // Prompt adds nothing below the text; the other two stages append a progress bar
                // or a permission hint.
                when (stage.value) {
                    Stage.Downloading -> {
                        Spacer(Modifier.height(14.dp))
                        LinearProgressIndicator(
                            progress = { progress.floatValue },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                        // The percentage truncates, so a progress of 0.456 shows 45%.
                        Text(
                            "Downloading… ${(progress.floatValue * 100).toInt()}%",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Stage.NeedsPermission -> {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Allow \"Install unknown apps\" for OrbytLLM, then it installs automatically.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Stage.Prompt -> {}
                }
            }
        },
        confirmButton = {
            when (stage.value) {
                // After a download, the confirm button reopens the settings screen instead of
                // downloading again.
                Stage.NeedsPermission -> {
                    TextButton(onClick = {
                        permLauncher.launch(Updater.unknownSourcesIntent(context))
                    }) { Text("Allow") }
                }
                else -> {
                    TextButton(
                        enabled = !busy,
                        onClick = {
                            stage.value = Stage.Downloading
                            progress.floatValue = 0f
                            scope.launch {
                                try {
                                    // Progress changes only when total is known; reading 3 MB of
                                    // 12 MB gives 0.25, and coerceIn caps any overshoot at 1.
                                    val apk = Updater.download(context, info) { read, total ->
                                        if (total > 0) progress.floatValue =
                                            (read.toFloat() / total).coerceIn(0f, 1f)
                                    }
                                    downloadedApk.value = apk
                                    // With permission the APK installs at once; otherwise the
                                    // stage switches and settings open, and permLauncher's
                                    // callback finishes the install.
                                    if (Updater.canInstall(context)) {
                                        Updater.install(context, apk)
                                        onDismiss()
                                    } else {
                                        stage.value = Stage.NeedsPermission
                                        permLauncher.launch(Updater.unknownSourcesIntent(context))
                                    }
                                } catch (e: Exception) {
                                    // No error text is shown; returning to Prompt hides the bar
                                    // and enables Update again.
                                    stage.value = Stage.Prompt // failed; let them retry
                                }
                            }
                        },
                    ) {
                        Text(if (busy) "Downloading…" else "Update")
                    }
                }
            }
        },
        dismissButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    if (persistDismissOnLater) Updater.dismiss(context, info.versionCode)
                    onDismiss()
                },
            ) { Text("Later") }
        },
    )
}

/**
 * Background auto-check. Runs only when enabled and due, and never
 * re-prompts for a version the user dismissed.
 */
@Composable
fun UpdateBanner() {
    val context = LocalContext.current
    val info = remember { mutableStateOf<UpdateInfo?>(null) }

    LaunchedEffect(Unit) {
        // Nothing runs when auto-check is off or a check is not yet due.
        if (!Updater.isAutoCheckEnabled(context) || !Updater.dueForCheck(context)) return@LaunchedEffect
        // The check is marked before the network call, so it is recorded even when check finds
        // nothing.
        Updater.markChecked(context)
        val found = Updater.check() ?: return@LaunchedEffect
        // A version the user dismissed with Later leaves info null, so no dialog appears.
        if (!Updater.isDismissed(context, found.versionCode)) info.value = found
    }

    // While info is null nothing is composed; LaunchedEffect(Unit) runs once each time this
    // composable enters composition.
    val current = info.value ?: return
    UpdateDialog(info = current, onDismiss = { info.value = null }, persistDismissOnLater = true)
}
