package com.belratia.orbytllm

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belratia.orbytllm.data.Updater
import com.belratia.orbytllm.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val host = HostRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun openSettings() = compose.onNode(hasText("Settings") and hasClickAction()).performClick()
    /**
     * Counts every request whose line starts with the feed's method, host and path, whatever query
     * follows.
     */
    private fun feedChecks() = Stubs.requests().count { it.startsWith("GET chat-host.example /api/app/latest") }

    @Test
    fun checkFindsAnUpdateDownloadsItAndHandsItToTheInstallerOnceAllowed() {
        compose.waitUntil { feedChecks() == 1 } // the launch check: up to date, no dialog
        // Set after the launch check, so only the manual check below sees version 40.
        Stubs.control("chat.update", """{"versionCode": 40, "versionName": "1.0.40", "fileName": "OrbytLLM-1.0.40.apk", "sizeBytes": 300000, "notes": "Faster sync"}""")
        openSettings()
        compose.onNodeWithText("Check for updates").performClick()
        compose.waitForText("OrbytLLM 1.0.40 (code 40) is available.", substring = true)
        compose.onNodeWithText("Faster sync").assertExists()
        compose.onNodeWithText("Update").performClick()
        compose.waitForText("Allow")
        val activity = shadowOf(compose.activity)
        // The first thing Update starts is the system screen for installing unknown apps, started
        // for a result.
        val ask = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        // The whole file, 300000 bytes as sizeBytes says, is already in the cache before
        // permission is granted.
        assertEquals(300000L, java.io.File(compose.activity.cacheDir, "updates/OrbytLLM-1.0.40.apk").length())
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        // Permission is granted first and then RESULT_OK is returned, so the app goes on to start
        // the installer.
        activity.receiveResult(ask.intent, android.app.Activity.RESULT_OK, null)
        compose.waitForIdle()
        val install = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's FileProvider for the cached file, not a
        // file path.
        assertEquals("content://com.belratia.orbytllm.fileprovider/updates/OrbytLLM-1.0.40.apk", install.data.toString())
    }

    @Test
    fun aCheckWithNothingNewSaysSo() {
        openSettings()
        compose.onNodeWithText("Check for updates").performClick()
        compose.waitForText("You're on the latest version.")
        Stubs.control("chat.down", "true")
        compose.onNodeWithText("Check for updates").performClick()
        compose.waitForText("Couldn't reach the update server.")
    }

    @Test
    fun laterRemembersTheVersionAndTheLaunchCheckRunsAtMostOnceInSixHours() {
        compose.waitUntil { feedChecks() == 1 }
        Stubs.control("chat.update", """{"versionCode": 41, "versionName": "1.0.41"}""")
        Updater.setAutoCheckEnabled(host.context, true)
        // Recreating runs the launch check again, but the first launch saved last_check, so no new
        // request is made.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals(1, feedChecks()) // checked at the first launch: not due again
        // Removing last_check makes the next launch check due straight away.
        host.context.getSharedPreferences("orbyt_updates", 0).edit().remove("last_check").commit()
        compose.activityRule.scenario.recreate()
        compose.waitForText("OrbytLLM 1.0.41 (code 41) is available.", substring = true)
        compose.onNodeWithText("Later").performClick()
        // "Later" saves version 41 as dismissed.
        assert(Updater.isDismissed(host.context, 41))
        host.context.getSharedPreferences("orbyt_updates", 0).edit().remove("last_check").commit()
        compose.activityRule.scenario.recreate()
        // The third check does reach the feed, but 41 is dismissed, so no dialog appears.
        compose.waitUntil { feedChecks() == 3 }
        compose.waitForIdle()
        compose.onNodeWithText("Later").assertDoesNotExist()
    }

    @Test
    fun autoCheckSwitchIsKeptAcrossARestart() {
        openSettings()
        compose.onNode(isToggleable() and hasAnySibling(hasText("Auto-check on launch"))).performClick()
        // Switching the toggle saves the setting at once, before any restart.
        assertFalse(Updater.isAutoCheckEnabled(host.context))
        compose.activityRule.scenario.recreate()
        openSettings()
        compose.onNode(isToggleable() and hasAnySibling(hasText("Auto-check on launch"))).assertIsOff()
    }
}
