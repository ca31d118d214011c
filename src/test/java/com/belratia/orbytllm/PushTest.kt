package com.belratia.orbytllm

import android.app.NotificationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import com.belratia.orbytllm.stubs.Stubs
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val host = HostRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * A getter, so each use creates and starts a new service instance; nothing a test checks may
     * live only in one instance's fields.
     */
    private val service get() = Robolectric.setupService(OrbMessagingService::class.java)
    private fun devices() = JSONArray(Stubs.control("chat.devices"))
    // The service ids a notification by the millisecond clock: one push a millisecond, as FCM delivers them.
    private fun push(vararg data: Pair<String, String>) = Thread.sleep(2).also {
        // Every pair becomes a data entry and no notification payload is set, so the service only
        // ever receives data messages here.
        service.onMessageReceived(RemoteMessage.Builder("orbyt@fcm").apply { data.forEach { (k, v) -> addData(k, v) } }.build())
    }
    /**
     * Also a getter: it asks the shadow manager again on each read, so it lists every notification
     * posted so far in the test.
     */
    private val notifications get() = shadowOf(host.context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Picks the toggle beside "Agent turns" at the label's index in NotifyPrefs.AGENTS, so the
     * switches must appear on screen in that list's order.
     */
    private fun agentSwitch(label: String) = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Agent turns")))[
        NotifyPrefs.AGENTS.indexOfFirst { it.second == label }]

    @Test
    fun newTokenIsStoredAndRegisteredWithTheDeviceLabelAndMutedSources() {
        // The mute is set before any token exists, so the registration has to pick it up from the
        // saved preferences.
        NotifyPrefs.setMuted(host.context, "zcode", true)
        service.onNewToken("tok-1")
        compose.waitUntil { devices().length() == 1 }
        val d = devices().getJSONObject(0)
        assertEquals("tok-1", d.getString("token"))
        // Manufacturer and model are joined by a space and trimmed, so an empty part leaves no
        // stray space in the label.
        assertEquals("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim(), d.getString("label"))
        assertEquals("""["zcode"]""", d.getJSONArray("muted").toString())
        assertEquals("tok-1", host.context.getSharedPreferences("orbyt_fcm", 0).getString("token", null))
    }

    @Test
    fun mutingAnAgentReRegistersTheToken() {
        compose.onNode(hasText("Settings") and hasClickAction()).performClick()
        agentSwitch("Codex").performScrollTo().performClick()
        // With no token yet, the switch change is only saved on the phone, and the screen says so.
        compose.onNodeWithText("Saved. It reaches the server once this phone has a push token.").assertExists()
        service.onNewToken("tok-2")
        // Now that tok-2 is stored, this change re-registers the token, carrying both mutes.
        agentSwitch("Claude Code").performScrollTo().performClick()
        compose.waitUntil { devices().getJSONObject(0).getJSONArray("muted").length() == 2 }
        // The list comes back in this order, not in the order the agents were muted.
        assertEquals("""["claude","codex"]""", devices().getJSONObject(0).getJSONArray("muted").toString())
        compose.onNodeWithText("Saved. It reaches the server once this phone has a push token.").assertDoesNotExist()
    }

    @Test
    fun eachPushKindIsPostedOnItsChannelAndAMutedAgentIsDropped() {
        NotifyPrefs.setMuted(host.context, "codex", true)
        // The source is sent as "Codex" while the mute was stored as "codex", and the push is
        // still dropped.
        push("type" to "agent", "source" to "Codex", "body" to "muted turn")
        assertTrue(notifications.isEmpty())
        push("type" to "agent", "source" to "claude", "title" to "Claude Code", "body" to "Turn complete in repo")
        // A push with no type, only a reply, lands on the chat channel.
        push("reply" to "Here is the answer")
        push("type" to "moderation", "kind" to "alert", "message_id" to "7", "body" to "New alert")
        push("type" to "code", "chat_id" to "12")
        push("type" to "support", "email_id" to "42", "title" to "Refund request")
        // associateBy keeps the last notification per channel; these five pushes each use a
        // different channel, so none is lost.
        val byChannel = notifications.associateBy { it.channelId }
        assertEquals(setOf("orbyt_agent", "orbyt_chat", "orbyt_moderation", "orbyt_code", "orbyt_support"), byChannel.keys)
        assertEquals("Here is the answer", shadowOf(byChannel.getValue("orbyt_chat")).contentText)
        assertEquals("Claude Code", shadowOf(byChannel.getValue("orbyt_agent")).contentTitle)
        // savedIntent is the Intent inside the tap's PendingIntent; its extras carry the section
        // and the id the push named.
        val tap = shadowOf(byChannel.getValue("orbyt_moderation").contentIntent).savedIntent
        assertEquals("moderation", tap.getStringExtra("open_section"))
        assertEquals("7", tap.getStringExtra("message_id"))
        assertEquals("42", shadowOf(byChannel.getValue("orbyt_support").contentIntent).savedIntent.getStringExtra("email_id"))
        assertEquals("12", shadowOf(byChannel.getValue("orbyt_code").contentIntent).savedIntent.getStringExtra("chat_id"))
    }

    @Test
    fun tappingASectionPushOpensItsPage() {
        push("type" to "moderation", "kind" to "training")
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        // The tap is delivered to the running activity through onNewIntent rather than by
        // launching a new activity.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        compose.waitForText("Review training data")
    }
}
