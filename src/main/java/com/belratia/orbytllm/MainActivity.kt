/*
 * Hosts the Compose app and turns notification intents into navigation requests. onCreate restores
 * and refreshes the push token, asks for notification permission when it is missing, handles the
 * launch intent once, and then sets the App content. onNewIntent handles later intents the same
 * way. handleOpenSection only writes to NavRequests flows. A malformed or unknown extra gives a
 * less specific target or no navigation, never an exception.
 */
package com.belratia.orbytllm

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ComponentActivity() {

    // Notifications need a runtime grant; ask at launch. The result isn't stored.
    private val requestNotif =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Loading first puts any stored token in place before the asynchronous Firebase lookup can
        // replace it through update.
        Fcm.load(this)
        // Register this install's push token against the account.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { Fcm.update(this, it) }

        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // This is skipped when restoring from saved state, so a recreation such as a rotation does
        // not replay the original deep link.
        if (savedInstanceState == null) handleOpenSection(intent)
        setContent { App() }
    }

    // Deep links that arrive while this activity is already running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleOpenSection(intent)
    }

    /** Route a notification's deep link to its tab and page. */
    private fun handleOpenSection(intent: Intent?) {
        if (intent == null) return
        // An account-action request: open Moderation with the device preselected for
        // Ask. It executes nothing.
        if (intent.action == ACTION_ASK_ABOUT_ACCOUNT) {
            val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID)?.trim()
            // The pattern allows 1 to 64 letters, digits, underscores or hyphens. For example,
            // "dev_42" passes, while an id containing a space or 65 characters is ignored. Either
            // way the action returns without any other routing.
            if (deviceId != null && deviceId.matches(ASK_DEVICE_ID)) {
                NavRequests.moderation.value = ModerationTarget(
                    sourceId = null,
                    alertMessageId = null,
                    threadId = null,
                    askDeviceId = deviceId,
                )
                NavRequests.open.value = AppTab.MODERATION
            }
            return
        }

        val type = intent.getStringExtra("type")
        // An explicit open_section extra wins. Otherwise the type extra is used only when it is
        // moderation, support or code, and anything else ends handling here.
        val section = intent.getStringExtra(EXTRA_OPEN_SECTION)
            ?: type?.takeIf { it == "moderation" || it == "support" || it == "code" }
            ?: return
        // Support is routed by page rather than by tab, with the classification id set first; a
        // missing or non-numeric email_id becomes null.
        if (section == "support") {
            // A support reply may carry the classification id of its thread.
            NavRequests.support.value = intent.getStringExtra("email_id")?.toLongOrNull()
            NavRequests.page.value = AppDestinations.SUPPORT
            return
        }
        // Matching is by enum name, ignoring case, so "Moderation" and "CODE" both resolve, while
        // an unknown name returns without navigating.
        val tab = AppTab.entries.firstOrNull { it.name.equals(section, ignoreCase = true) } ?: return
        // Missing or malformed push fields just mean a coarser deep link, never a crash.
        if (tab == AppTab.MODERATION) {
            NavRequests.moderation.value = ModerationTarget(
                sourceId = intent.getStringExtra("source_id")?.takeIf { it.isNotBlank() },
                // The alert row, only when this push is an alert.
                alertMessageId = if (intent.getStringExtra("kind") == "alert") {
                    intent.getStringExtra("message_id")?.toLongOrNull()
                } else {
                    null
                },
                // The thread to open, when the push names one.
                threadId = intent.getStringExtra("thread_id")?.toLongOrNull(),
                // Whether this is a training push.
                training = intent.getStringExtra("kind") == "training",
            )
        }
        if (tab == AppTab.CODE) {
            NavRequests.code.value = intent.getStringExtra("chat_id")?.toLongOrNull()
        }
        // The tab is published last, after any in-tab target, so a collector of open finds the
        // target already set.
        NavRequests.open.value = tab
    }

    companion object {
        const val EXTRA_OPEN_SECTION = "open_section"
        const val ACTION_ASK_ABOUT_ACCOUNT =
            "com.belratia.orbytllm.action.ASK_ABOUT_ACCOUNT"
        const val EXTRA_DEVICE_ID = "device_id"

        private val ASK_DEVICE_ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    }
}
