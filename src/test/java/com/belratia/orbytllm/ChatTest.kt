/*
 * Drives the Chat tab end to end through MainActivity: sending and getting a reply, the bot pills
 * and persona, failure rows, and rating a reply. Each test steers the backend with Stubs.control
 * (delay, outage, failing feedback, offline bot). It then checks what the backend received, what
 * Room keeps in ChatDb, and what ChatFeedbackDb stores. host is kept as a field so its context can
 * reach those databases. Waits let the main thread go idle, since ChatRepository works there.
 */
package com.belratia.orbytllm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.belratia.orbytllm.data.ChatDb
import com.belratia.orbytllm.data.ChatFeedbackDb
import com.belratia.orbytllm.stubs.Stubs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Chatting and rating a reply, from the Chat tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // the whole rating dialog fits (a width qualifier hangs dialogs with text fields in Robolectric)
class ChatTest {
    private val host = HostRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Only clickable nodes with exactly this text match, so a plain label with the same words is
     * not picked.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        click("Send")
    }
    /** Leaves the Chat tab and comes back, which reads the chat status again. */
    private fun reenter(shows: String) {
        click("Datasets"); click("Chat"); compose.waitForText(shows)
    }
    /**
     * Every empty star is its own "☆" node, so stars(2) clicks the second one; "☆ Rate reply" has
     * a longer text and is not among them, since matching is exact.
     */
    private fun stars(n: Int) = compose.onAllNodesWithText("☆")[n - 1].performClick()
    /**
     * The feedback items the backend has received, parsed as a JSON array; length 0 means nothing
     * arrived.
     */
    private fun pushed() = JSONArray(Stubs.control("chat.feedback"))
    /** Waits for [done], letting the main thread (where ChatRepository works) run meanwhile. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); done() }
    /**
     * The stored rating for a turn, read in runBlocking; !! fails the test if that turn has no row
     * yet.
     */
    private fun stored(turn: Int) = runBlocking { ChatFeedbackDb.get(host.context).feedbackDao().byTurn(turn)!! }

    @Test
    fun sendShowsTheWaitThenTheReplyKeptInRoomAndNewChatStartsAnother() {
        // The delay holds the reply back so the "…" wait row can be seen before the answer
        // replaces it.
        Stubs.control("chat.delay", "1500")
        send("hello there model")
        compose.waitForText("…")
        // The reply counts the words and reads them back in reverse: "hello there model" is 3
        // words, read back as "model there hello".
        compose.waitForText("Base bot heard 3 word(s) (turn 1): model there hello")
        // The conversation id is the first key of the backend's conversations object, which has
        // just one after the first send.
        val conv = JSONObject(Stubs.control("chat.conversations")).keys().next()
        val dao = ChatDb.get(host.context).chatDao()
        runBlocking {
            assertEquals(conv, dao.lastConversationId())
            // Both the user message and the reply are kept in Room under that conversation, in
            // sending order.
            assertEquals(listOf("hello there model", "Base bot heard 3 word(s) (turn 1): model there hello"),
                dao.all().first().filter { it.conversationId == conv }.map { it.text })
        }
        compose.onNodeWithText("⋮").performClick()
        click("New chat")
        compose.waitForText("Say hi to start a conversation.")
        send("again")
        compose.waitForText("Base bot heard 1 word(s) (turn 1): again")
        // New chat made a second conversation on the backend, and its reply counts turns from 1
        // again.
        assertEquals(2, JSONObject(Stubs.control("chat.conversations")).length())
    }

    @Test
    fun botPillsAndPersonaFollowTheStatusAndFailuresShowAsRows() {
        Stubs.control("chat.persona", "luna")
        reenter("Luna")
        click("Spatial")
        // This marks Spatial offline, but the notice only shows after re-entering the tab, because
        // that is when the status is read.
        Stubs.control("chat.bot", "spatial=false")
        reenter("Spatial is offline right now")
        send("where am I")
        compose.waitForText("The model is offline right now — try again in a bit.")
        Stubs.control("chat.down", "true")
        send("still there?")
        compose.waitForText("Couldn't reach the model: chat host is down")
        // Failed sends show as rows without a rating button.
        compose.onNodeWithText("☆ Rate reply").assertDoesNotExist()
    }

    @Test
    fun ratingIsCheckedStoredPushedAndOpensAgainForEditing() {
        send("rate me please")
        compose.waitForText("☆ Rate reply")
        click("☆ Rate reply")
        // Saving with nothing picked asks for a rating; two stars then need a correction, because
        // a correction is required below 4.
        click("Save")
        compose.waitForText("Pick a rating (or flag it).")
        stars(2)
        click("Save")
        compose.waitForText("A correction is required for ratings below 4.")
        compose.onNode(hasSetTextAction() and hasText("What should've been said *")).performTextInput("Please is polite")
        click("Save")
        compose.waitForText("★ 2/5 · edit")
        // the row shows as soon as it is stored, before the push; synced means the stand-in has it
        until { stored(1).synced }
        val sent = pushed().getJSONObject(0)
        // The pushed item holds the rating, the correction, the user message as its first context
        // entry, and scope "shared", since this test sets no persona.
        assertEquals(listOf(2, "Please is polite", "rate me please", "shared"),
            listOf(sent.getInt("rating"), sent.getString("correction"), sent.getJSONArray("context").getJSONObject(0).getString("text"), sent.getString("scope")))
        click("★ 2/5 · edit")
        compose.waitForText("Edit feedback")
        compose.onNodeWithText("Please is polite").assertExists()
    }

    @Test
    fun aFailedPushStaysOnTheDeviceUntilTheNextReplyResendsIt() {
        Stubs.control("chat.persona", "luna")
        reenter("Luna")
        send("first")
        compose.waitForText("☆ Rate reply")
        // From here the backend refuses feedback, so the save below stays on the device only.
        Stubs.control("chat.failFeedback", "true")
        click("☆ Rate reply")
        click("Mood: Neutral"); click("Warm")
        compose.onNode(isToggleable()).performClick() // flag as unsafe: no stars needed
        click("Send to Luna")
        click("Save")
        compose.waitForText("Saved on device, but couldn't reach the server.")
        assertEquals(0, pushed().length())
        // The rating is stored but not marked synced, and the backend got nothing.
        assertFalse(stored(1).synced)
        click("Cancel")
        compose.waitForText("rated · edit")
        Stubs.control("chat.failFeedback", "false")
        // The next reply resends the unsynced rating; the waits check that the backend got exactly
        // one item and that Room then marks it synced.
        send("second")
        until { pushed().length() == 1 }
        val sent = pushed().getJSONObject(0)
        // Rating 0 with reject true is the flag-only case; scope "persona" with persona luna
        // follows the "Send to Luna" choice.
        assertEquals(listOf(0, true, "Warm", "persona", "luna"),
            listOf(sent.getInt("rating"), sent.getBoolean("reject"), sent.getString("mood"), sent.getString("scope"), sent.getString("persona")))
        until { stored(1).synced }
    }
}
