package com.belratia.orbytllm

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.belratia.orbytllm.stubs.Stubs
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule(Stubs.KEY)).around(compose)

    /**
     * Only the clickable "Search" node matches, which on this page is the button.
     */
    private val search get() = compose.onNode(hasText("Search") and hasClickAction())

    /**
     * Selects the mode chip, then fills the editable fields in screen order: the i-th value goes
     * to the i-th field, so Conversation's two names need two fields.
     */
    private fun type(mode: String, vararg fields: String) {
        compose.onNode(hasText(mode) and isSelectable()).performClick()
        fields.forEachIndexed { i, t -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(t) }
    }

    @Test
    fun searchesEachModePagesAndExpands() {
        compose.onNode(hasText("Moderation") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Pages").performClick()
        compose.onNodeWithText("Search").performClick()

        // With this value the button stays disabled, while "dev_a1b2" below enables it.
        type("Device ID", " dev_a ")
        search.assertIsNotEnabled()
        type("Device ID", "dev_a1b2")
        search.performClick()
        compose.waitForText("2 found · page 1")
        compose.onNodeWithText("Quiet Fern").assertExists()
        // Tapping a result expands it to show its platform and app version.
        compose.onNodeWithText("Black Lavender").performClick()
        compose.onNodeWithText("Platform 1 · app version 412").assertExists()

        type("Display name", "black lavender")
        search.performClick()
        compose.waitForText("4 found · page 1")
        // The mall post is one of the 4 results but is not on the first page.
        compose.onAllNodesWithText("anyone want to meet me at the mall later?").assertCountEquals(0)
        compose.onNodeWithText("Load more").performClick()
        compose.waitForText("4 found · page 2")
        compose.onNodeWithText("anyone want to meet me at the mall later?").assertExists()
        compose.onNodeWithText("meet me at the station, I'll pay for the ticket").assertExists()
        // Once page 2 has come, no Load more remains, so 4 results take exactly two pages.
        compose.onAllNodesWithText("Load more").assertCountEquals(0)

        type("Post text", "Meet me at")
        search.performClick()
        compose.waitForText("2 found · page 1") // the reply "…meet me at the park…" is no original post

        type("Conversation", "Black Lavender")
        // One name is not enough for Conversation; the second field must be filled too.
        search.assertIsNotEnabled()
        type("Conversation", "Black Lavender", "midnight owl")
        search.assertIsEnabled().performClick()
        compose.waitForText("Black Lavender ↔ Midnight Owl")
        compose.onNodeWithText("Black Lavender ↔ Midnight Owl").performClick()
        compose.onNodeWithText("On post #1001: anyone want to meet me at the mall later?").assertExists()
    }
}
