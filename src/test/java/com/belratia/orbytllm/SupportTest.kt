package com.belratia.orbytllm

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belratia.orbytllm.stubs.Stubs
import com.belratia.orbytllm.ui.screens.SupportBadge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule(Stubs.KEY)).around(compose)

    /**
     * Every extra is put as a String on the launch intent.
     */
    private fun launch(vararg extras: Pair<String, String>) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .apply { extras.forEach { (k, v) -> putExtra(k, v) } })

    private fun email(id: Int) = JSONObject(Stubs.control("support.email", "$id")!!)
    /**
     * Scrolls the single scrollable container to the first node containing the text, and fails if
     * there is none, so it also asserts that the text is present.
     */
    private fun see(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun openingAnEmailShowsItsChainAndReplyAndMarksItRead() { launch().use {
        val e = email(1060)
        val unread = Stubs.control("support.unread")!!.toInt()
        compose.onNode(hasText("Moderation") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Pages").performClick()
        compose.onNodeWithText("Support").performClick()
        compose.waitForText("$unread unread")
        // The badge value agrees with the inbox header.
        assertEquals(unread, SupportBadge.unread.value)

        compose.onNodeWithText(e.getString("subject")).performClick()
        compose.waitForText("Incoming")
        val chain = e.getJSONArray("chain")
        for (i in 0 until chain.length()) see(chain.getJSONObject(i).getString("body"))
        see("Outgoing"); see("Recommended reply")
        // The first name is fromName up to its first space; a name with no space is used whole.
        val first = e.getString("fromName").substringBefore(' ')
        // The greeting and the subject must both be in the same node, the recommended reply.
        compose.onNode(hasScrollAction()).performScrollToNode(
            hasText("Hi $first,", substring = true) and hasText(e.getString("subject"), substring = true))

        compose.waitUntil(10_000) { SupportBadge.unread.value == unread - 1 }
        assertTrue(email(1060).getBoolean("read"))
        compose.onNodeWithText("Back").performClick()
        compose.waitForText("${unread - 1} unread")
    } }

    @Test
    fun aSupportIntentOpensItsEmailAndANonNumericIdOpensTheInbox() {
        val old = email(1001).getString("subject")
        // Set before the launch, so the first load already sees email 1001 without a reply.
        Stubs.control("support.noReply", "1001")
        launch("open_section" to "support", "email_id" to "1001").use {
            compose.waitForText(old)
            see("Recommended reply")
            // A reply sent as JSON null shows an empty card, not the word "null".
            assertTrue(compose.onAllNodesWithText("null").fetchSemanticsNodes().isEmpty())
        }
        // "x1" is not numeric, so the inbox list opens (showing 1060) instead of an email, and no
        // Back button appears.
        launch("open_section" to "support", "email_id" to "x1").use {
            compose.waitForText(email(1060).getString("subject"))
            compose.onNodeWithText("Back").assertDoesNotExist()
        }
    }

    @Test
    fun loadMoreBringsThePageBeforeTheLastEmail() { launch("type" to "support").use {
        compose.waitForText(email(1060).getString("subject"))
        see("Load more")
        compose.onNodeWithText("Load more").performClick()
        // Load more disappears once no further page remains; only then is 1001 expected.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Load more").fetchSemanticsNodes().isEmpty() }
        see(email(1001).getString("subject"))
    } }
}
