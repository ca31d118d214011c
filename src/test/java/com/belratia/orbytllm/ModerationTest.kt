/*
 * Tests the Moderation tab and its deep links through MainActivity, with the moderation key saved
 * by HostRule. It covers the key prompt, alerts and the unread badge, decision flags and name
 * bans, Ask threads, and links into alerts, threads and account questions. page() walks the tab
 * and its page menu, and deepLink hands a new intent to the running activity. Results are checked
 * on screen, in ModerationBadge.unread, and in the backend state and request log read through
 * Stubs. ModerationKeyAtStartTest launches its own activity, so that a key written to preferences
 * beforehand is there at start.
 */
package com.belratia.orbytllm

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.stubs.Stubs
import com.belratia.orbytllm.ui.screens.ModerationBadge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ModerationTest {
    private val host = HostRule(Stubs.KEY)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Opens the tab, then the page menu, then the page with this label.
     */
    private fun page(label: String) {
        compose.onNode(hasText("Moderation") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Pages").performClick()
        compose.onNode(hasText(label) and hasClickAction()).performClick()
    }

    /**
     * Builds an intent with an optional action and string extras and delivers it on the UI thread
     * to the activity already running.
     */
    private fun deepLink(action: String?, vararg extras: Pair<String, String>) {
        val intent = Intent(host.context, MainActivity::class.java).setAction(action)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }
    }

    /**
     * Waits until no node contains [text], for rows that vanish after a network call.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun withoutAKeyThePromptComesFirstThenHomeShowsTheStatus() {
        // Clears the key HostRule saved, so the page shows the prompt first.
        ModerationApi.saveKey(host.context, null)
        page("Home")
        compose.waitForText("Moderation, Support and Code need the moderation key.")
        compose.onNodeWithText("Key").performTextInput(Stubs.KEY)
        compose.onNodeWithText("Save key").performClick()
        compose.waitForText("Online")
        compose.onNodeWithText("idle").assertExists()
        compose.onNodeWithText("Pending questions").assertExists()
    }

    @Test
    fun aRejectedKeyBringsThePromptBack() {
        // The backend now accepts only rotated-key, so the saved Stubs.KEY is rejected on the
        // first call.
        Stubs.control("key", "rotated-key")
        page("Alerts")
        compose.waitForText("The server rejected the key. Enter it again.")
        compose.onNodeWithText("Key").performTextInput("rotated-key")
        compose.onNodeWithText("Save key").performClick()
        compose.waitForText("6 unread")
    }

    @Test
    fun openingAnAlertShowsItsVerdictAndMarksItReadAndMarkAllReadClearsTheBadge() {
        page("Alerts")
        compose.waitForText("6 unread")
        // The badge holds the same unread count that the page shows.
        assertEquals(6, ModerationBadge.unread.value)
        compose.onNodeWithText("Black Lavender: warn on post 1004").performClick()
        // Opening an alert marks it read: 6 unread becomes 5, both on screen and in the badge.
        compose.waitForText("5 unread")
        compose.onNodeWithText("• posted once: ban lowered to warn").assertExists()
        compose.onNodeWithText("R2 meeting off the platform", substring = true).assertExists()
        assertEquals(5, ModerationBadge.unread.value)
        compose.onNodeWithText("Mark all read").performClick()
        compose.waitForText("0 unread")
        assertEquals(0, ModerationBadge.unread.value)
        // After Mark all read, the backend's alerts no longer hold any "read":false entry.
        assertFalse(Stubs.control("mod.alerts")!!.contains("\"read\":false"))
    }

    @Test
    fun aDecisionIsFlaggedThenUnflaggedAndANameBanReportsItsCounts() {
        page("Decisions")
        compose.waitForText("Midnight Owl")
        // Flags the first decision with a suggested warn and a reason; Unflag then removes the
        // reason from the backend.
        compose.onAllNodes(hasText("Flag") and hasClickAction())[0].performClick()
        compose.onNode(hasText("warn") and hasClickAction()).performClick()
        compose.onNodeWithText("Reason").performTextInput("a first offence")
        compose.onNodeWithText("Send flag").performClick()
        compose.waitForText("Flagged: suggest warn — a first offence")
        assertTrue(Stubs.control("mod.decisions")!!.contains("a first offence"))
        compose.onNodeWithText("Unflag").performClick()
        gone("Flagged: suggest")
        assertFalse(Stubs.control("mod.decisions")!!.contains("a first offence"))

        fun ban() {
            compose.onNodeWithText("Display name to ban").performTextInput("black lavender")
            compose.onNodeWithText("Ban name").performClick()
        }
        ban()
        // The first ban counts 1 account banned now; banning the same name again reports it as
        // already banned, with 0 new.
        compose.waitForText("Banned \"black lavender\": 1 account(s), 1 banned now, 0 already banned, 0 admin(s), 0 on legal hold")
        ban()
        compose.waitForText("\"black lavender\" was already banned: 1 account(s), 0 banned now, 1 already banned, 0 admin(s), 0 on legal hold")
    }

    @Test
    fun aSourceDeepLinkFiltersTheDecisions() {
        // A source_id link filters the decisions list to that source, and the request log shows
        // the filter was sent to the server.
        deepLink(null, "open_section" to "moderation", "source_id" to "reports")
        compose.waitForText("Source: reports")
        // Waits for the scrollable list before scrolling to a decision further down.
        compose.waitUntil { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sunny Pebble"))
        assertTrue(compose.onAllNodesWithText("Source: auto-scan").fetchSemanticsNodes().isEmpty())
        assertTrue(Stubs.requests().any { "source_id=reports" in it })
    }

    @Test
    fun askingShowsThePendingAnswerThenTheAnswerAndAThreadCanBeDeleted() {
        // Holds the backend's answer, so the pending "Thinking…" row can be seen before the hold
        // is lifted.
        Stubs.control("mod.hold", "true")
        page("Ask")
        compose.waitForText("What has Black Lavender been up to?")
        compose.onNodeWithText("New thread").performClick()
        compose.waitForText("Thread 2")
        compose.onNodeWithText("Ask the assistant").performTextInput("Who is dev_9c0ffee1?")
        compose.onNode(hasText("Ask") and hasClickAction()).performClick()
        compose.waitForText("Thinking…")
        Stubs.control("mod.hold", "false")
        compose.waitForText("Sunny Pebble (dev_9c0ffee1) has 2 post(s)", substring = true)
        compose.onNodeWithText("All threads").performClick()
        compose.waitForText("Who is dev_9c0ffee1?")
        // Deletes the first thread listed, then waits for the new thread's question to leave the
        // list.
        compose.onAllNodesWithText("Delete")[0].performClick()
        gone("Who is dev_9c0ffee1?")
    }

    @Test
    fun askAboutAnAccountShowsItsOpenersAndStartsTheQuestion() {
        // ACTION_ASK_ABOUT_ACCOUNT with a device id opens that account's openers and fills in a
        // question about it.
        deepLink(MainActivity.ACTION_ASK_ABOUT_ACCOUNT, "device_id" to "dev_a1b2c3d4")
        compose.waitForText("Openers of dev_a1b2c3d4")
        compose.onNodeWithText("\"hey cutie, add me on my other app\"").assertExists()
        compose.onNodeWithText("2 use(s) · 0 other sender(s)", substring = true).assertExists()
        compose.onNodeWithText("What has dev_a1b2c3d4 been posting?").assertExists()
    }

    @Test
    fun askAboutAnAccountClosesTheOpenThread() {
        page("Ask")
        compose.waitForText("What has Black Lavender been up to?")
        compose.onNodeWithText("What has Black Lavender been up to?").performClick()
        compose.waitForText("Thread 1")
        // Even with a thread open, the account link shows the openers and the new question in its
        // place.
        deepLink(MainActivity.ACTION_ASK_ABOUT_ACCOUNT, "device_id" to "dev_a1b2c3d4")
        compose.waitForText("Openers of dev_a1b2c3d4")
        compose.onNodeWithText("What has dev_a1b2c3d4 been posting?").assertExists()
    }

    @Test
    fun alertAndThreadDeepLinksOpenTheirTargetsAndABadDeviceIdOrSectionStays() {
        // A device id with a space and an unknown section are both ignored, so the app stays on
        // the empty chat.
        deepLink(MainActivity.ACTION_ASK_ABOUT_ACCOUNT, "device_id" to "dev 42")
        deepLink(null, "open_section" to "billing", "thread_id" to "1")
        compose.onNodeWithText("Say hi to start a conversation.").assertExists()
        // Alert 1 is on the second page.
        deepLink(null, "type" to "moderation", "kind" to "alert", "message_id" to "1")
        compose.waitForText("Sunny Pebble posted \"selling cheap followers, dm me\" 2 time(s): R5 spam.")
        // Opening the alert also marks it read, so the count drops from 6 to 5.
        compose.waitForText("5 unread")
        // A thread link with the moderation section opens that Ask thread.
        deepLink(null, "open_section" to "moderation", "thread_id" to "1")
        compose.waitForText("Black Lavender (dev_a1b2c3d4) has 4 post(s)", substring = true)
    }
}

/** A key saved in an earlier session is in place before a deep-linked page first asks for it. */
@RunWith(RobolectricTestRunner::class)
class ModerationKeyAtStartTest {
    /**
     * An empty compose rule, because the activity is launched by hand after the key is written.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)

    @Test
    fun aStoredKeyIsLoadedAtStart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The key goes straight into preferences; commit() writes it at once, before the launch
        // below.
        context.getSharedPreferences("orbyt_moderation", 0).edit().putString("moderation_key", Stubs.KEY).commit()
        // Online appears only once the deep-linked page's first request succeeds, which needs the
        // stored key; use() closes the scenario afterwards.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("open_section", "moderation"))
            .use { compose.waitForText("Online") }
    }
}
