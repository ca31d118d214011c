package com.belratia.orbytllm

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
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
class TrainingReviewTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule(Stubs.KEY)).around(compose)

    /**
     * Every test starts from the same view: Moderation, then Pages, then the review page, waiting
     * for its first page of 6 rows.
     */
    private fun open() {
        compose.onNode(hasText("Moderation") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Pages").performClick()
        compose.onNodeWithText("Review training data").performClick()
        compose.waitForText("6 rows · page 1")
    }

    /**
     * Passes only when no node has exactly this text.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)

    /** The stand-in's row [id] as "source labels", or "none" once deleted. */
    private fun row(id: Int): String = JSONArray(Stubs.control("modsearch.rows")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }
            ?.let { "${it.getString("source")} ${it.getJSONArray("labels").join(",").replace("\"", "")}" } ?: "none"
    }

    @Test
    fun aiOnlyFilterAndPaging() {
        open()
        gone("you're so dumb lol")
        gone("good game everyone")
        // "Next page" may lie below the visible area, so it is scrolled into view before the
        // click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Next page"))
        compose.onNodeWithText("Next page").performClick()
        compose.waitForText("good game everyone")
        compose.onNodeWithText("AI-labelled only").performClick()
        // Turning the filter on goes back to page 1, now with 8 rows, among them the row that page
        // 1 did not show before.
        compose.waitForText("8 rows · page 1")
        compose.onNodeWithText("you're so dumb lol").assertExists()
    }

    @Test
    fun relabelVerifyAndDeleteChangeTheRows() {
        open()
        compose.onAllNodes(hasText("spam") and isSelectable())[0].performClick() // "text me on my number instead"
        compose.waitUntil(5_000) { row(6) == "human off_platform,spam" }
        // the app shows the answer only once it has read it, after the stand-in changed its row
        compose.waitUntil(10_000) { isSelected().matches(compose.onAllNodes(hasText("spam") and isSelectable()).fetchSemanticsNodes()[0]) }
        compose.onAllNodesWithText("Verify")[1].performClick() // "buy followers cheap cheap"
        compose.waitForText("4 rows · page 1")
        gone("buy followers cheap cheap")
        assertEquals("human spam", row(5))
        compose.onAllNodesWithText("Delete")[0].performClick() // "wanna meet up after school? …"
        compose.waitForText("3 rows · page 1")
        assertEquals("none", row(4))
    }

    @Test
    fun generateFollowsTheJobThenReloads() {
        open()
        compose.onNodeWithText("Generate").performClick()
        compose.waitForText("Generating training data: running")
        // The job reports progress over several polls, so this wait gets 15 s instead of the
        // default.
        compose.waitForText("Processed 12 of 12 · created 10 · skipped 2", timeoutMs = 15_000)
        compose.onNodeWithText("Generating training data: done").assertExists()
        // Once the job is done, the list reloads with the generated rows.
        compose.waitForText("16 rows · page 1")
        compose.onNodeWithText("Folded 100 cranes this week").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TrainingDeepLinkTest {
    private val compose = createEmptyComposeRule()
    /**
     * HostRule gets no key, so the app starts by asking for one.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule(null)).around(compose)

    @Test
    fun trainingPushOpensReviewAfterTheKeyPrompt() {
        // The same extras a training push's tap carries, section "moderation" and kind "training".
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("open_section", "moderation").putExtra("kind", "training")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForText("Moderation key")
            compose.onNode(hasSetTextAction()).performTextInput(Stubs.KEY)
            compose.onNodeWithText("Save key").performClick()
            // After the key is saved, the deep link is still followed to the review page.
            compose.waitForText("6 rows · page 1")
            compose.onNodeWithText("Review training data").assertExists()
        }
    }
}
