/*
 * Exercises the Code tab with the moderation key in place, since HostRule gets Stubs.KEY. It
 * covers new chats with their approvals and questions, stopping a turn, mode changes, the key
 * prompt and code deep links. Each step waits by substring, with a 30 second limit, for text that
 * arrives from the backend over the network. It then checks the backend's code chats and messages
 * through stand().
 */
package com.belratia.orbytllm

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.stubs.Stubs
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CodeTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule(Stubs.KEY)).around(compose)

    /**
     * Waits by substring, so a line that only contains [text] counts; the limit is 30 seconds
     * rather than the default 10.
     */
    private fun wait(text: String) = compose.waitForText(text, substring = true, timeoutMs = 30_000)
    private fun tap(text: String, substring: Boolean = false) =
        compose.onNode(hasText(text, substring) and hasClickAction()).performClick()
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)
    private fun say(text: String) { type(text); tap("Send") }
    private fun openCode() { tap("Code"); wait("Explain the build setup") }
    /**
     * Clickable nodes below a node that shows [title]; the tests read a count of 1 as an idle chat
     * offering delete and 0 as a busy one.
     */
    private fun deleteButtons(title: String) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(title)))
    /**
     * Reads the backend's code.<what> state as a JSON array, for example stand("chats") reads
     * code.chats.
     */
    private fun stand(what: String) = JSONArray(Stubs.control("code.$what"))

    @Test
    fun aNewChatAnswersAndItsApprovalsAndQuestionsAreDecided() {
        openCode()
        tap("New chat")
        // Picks the approval mode with this description, so the command and the edit below each
        // wait for Allow or Deny.
        tap("Every file edit and every command waits", substring = true)
        wait("Send a message to start.")
        say("Explain the tests")
        // In Ask mode the reply quotes the message and counts its words: three here.
        wait("In Ask mode I read \"Explain the tests\" (3 words)")
        say("run ./gradlew check")
        wait("$ ./gradlew check")
        tap("Allow")
        wait("Ran `./gradlew check` in ~/Documents/Trials/orbyt: exit code 0.")
        say("change retries = 1 to retries = 3 in Config.kt")
        wait("+ retries = 3")
        tap("Deny")
        wait("Okay, I left Config.kt unchanged.")
        say("Pick a test framework: JUnit or Kotest")
        wait("Which one should I use?")
        tap("Kotest")
        tap("Send answers")
        wait("Going with Kotest.")
        compose.onNodeWithText("Answered: Kotest").assertExists()
        val messages = stand("messages")
        val decided = (0 until messages.length()).map { messages.getJSONObject(it) }
            .filter { it.getString("role") == "approval" && it.optString("decidedBy") == "you" }.map { it.getString("status") }
        // Only approval messages with decidedBy "you" are kept, in message order, and their
        // statuses must read allowed, denied, allowed.
        assertEquals(listOf("allowed", "denied", "allowed"), decided)
    }

    @Test
    fun stopEndsARunningTurnAndOnlyIdleChatsCanBeDeleted() {
        openCode()
        // The seeded lint chat waits for approval, so it is busy and has no delete control, while
        // the idle chat has one.
        wait("Waiting for your approval")
        deleteButtons("run ./gradlew lint").assertCountEquals(0)
        deleteButtons("Explain the build setup").assertCountEquals(1)
        tap("run ./gradlew lint")
        wait("$ ./gradlew lint")
        // Stop cancels the running turn; the chat shows cancelled and stopped.
        tap("Stop")
        wait("cancelled")
        compose.onNodeWithText("stopped").assertExists()
        tap("Back")
        wait("Explain the build setup")
        // The list can still show the chat as busy on return, so this polls until its delete
        // control appears.
        compose.waitUntil(30_000) { deleteButtons("run ./gradlew lint").fetchSemanticsNodes().size == 1 }
        deleteButtons("run ./gradlew lint").onFirst().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("run ./gradlew lint").fetchSemanticsNodes().isEmpty() }
        // Only the other seeded chat is left on the backend.
        assertEquals(1, stand("chats").length())
    }

    @Test
    fun aModeChangeTakesEffectOnTheNextTurn() {
        openCode()
        tap("Explain the build setup")
        wait("File edits in ~/Documents/Trials are approved for you")
        tap("Plan")
        // The mode change reaches the backend at once (mode "plan") but only shapes the next
        // turn's answer.
        wait("Read-only.")
        assertEquals("plan", stand("chats").getJSONObject(0).getString("mode"))
        say("add a retry to the upload")
        // In Plan mode the turn answers with a numbered plan, and allowing it shows "Plan
        // approved".
        wait("2. Make the change \"add a retry to the upload\"")
        tap("Allow")
        wait("Plan approved")
    }

    @Test
    fun aMissingOrRejectedKeyBringsTheKeyPrompt() {
        // With the saved key cleared and the backend accepting only new-key, the first key typed
        // is rejected and the prompt asks again.
        ModerationApi.saveKey(ApplicationProvider.getApplicationContext(), null)
        Stubs.control("key", "new-key")
        tap("Code")
        wait("Moderation, Support and Code need the moderation key.")
        type("old-key")
        tap("Save key")
        wait("The server rejected the key. Enter it again.")
        type("new-key")
        tap("Save key")
        wait("Explain the build setup")
    }

    @Test
    fun aCodeLinkOpensItsChatAndWithoutOneTheList() {
        // Delivers a new intent to the running activity on the UI thread, with open_section set to
        // code plus any extra pairs.
        fun open(vararg extras: Pair<String, String>) = compose.runOnUiThread {
            val intent = Intent(compose.activity, MainActivity::class.java).putExtra("open_section", "code")
            extras.forEach { (k, v) -> intent.putExtra(k, v) }
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
        }
        open()
        wait("Explain the build setup")
        val chats = stand("chats")
        // Looks up the lint chat's backend id by title, so the link points at a chat that exists.
        val id = (0 until chats.length()).map { chats.getJSONObject(it) }.first { it.getString("title") == "run ./gradlew lint" }.getInt("id")
        // An id the backend doesn't have shows an error, and the loading line must be gone rather
        // than left spinning.
        open("chat_id" to "999")
        wait("Couldn't load the chat")
        compose.onNodeWithText("Loading the chat…").assertDoesNotExist()
        open("chat_id" to "$id")
        wait("$ ./gradlew lint")
    }
}
