/*
 * Covers the Datasets tab's pages through MainActivity: the board, Verify, Train, Corpus and
 * Author, each opened from the page menu. Tests shape the backend with Stubs.control (outage,
 * delay, page size). After each action they read the backend's records, examples or authored pairs
 * by id to check what the app sent. Drafts, skips, flags and undo are checked both on screen and
 * in that backend state.
 */
package com.belratia.orbytllm

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.belratia.orbytllm.stubs.Stubs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Datasets tab's pages, each reached from the page menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // a phone's height: the default 470dp leaves the editor's buttons below the fold
class DatasetsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)
    /** The Datasets tab (its board), then [page] from the page menu unless that is the board. */
    private fun open(page: String, shows: String) {
        click("Datasets")
        // The board is the tab's own first page, so only other pages need the menu.
        if (page != "Datasets") { compose.onNodeWithContentDescription("Pages").performClick(); click(page) }
        compose.waitForText(shows)
    }
    /**
     * Finds the one item with this id in the backend's chat.<what> array; single() fails on none
     * or on duplicates, for example stub("records", 104).
     */
    private fun stub(what: String, id: Int): JSONObject =
        JSONArray(Stubs.control("chat.$what")).let { a -> (0 until a.length()).map(a::getJSONObject) }.single { it.getInt("id") == id }
    /**
     * The checklist instructions of a record, as strings in their stored order.
     */
    private fun checklist(id: Int) = stub("records", id).getJSONArray("checklist")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("instruction") } }

    @Test
    fun boardShowsTheDatasetsAndRetriesAfterAFailedLoad() {
        // The first load fails while the backend is down and shows Retry, which loads once it is
        // back up.
        Stubs.control("chat.down", "true")
        click("Datasets")
        compose.waitForText("Couldn't reach the API")
        Stubs.control("chat.down", "false")
        click("Retry")
        // The board sums the seeded data: 3 datasets and 9 records in all.
        compose.waitForText("3 datasets · 9 records")
        for (t in listOf("Support intents", "50% verified", "labeled 3", "unlabeled 2", "flagged 1")) compose.onNodeWithText(t).assertExists()
    }

    @Test
    fun verifyEditsTheChecklistOfTheChosenDatasetAndTheBoardCountsIt() {
        // The dataset is chosen while the first page of all labeled records is still loading.
        Stubs.control("chat.delay", "1000")
        open("Verify", "Loading records…")
        // Picks eval-core, with one labeled record, from the dataset filter while the first load
        // is still running.
        click("all labeled"); compose.waitForText("eval-core  (1)"); click("eval-core  (1)")
        compose.waitForText("Tell me a joke about cats")
        click("Info"); type("Say it is a joke"); click("Add")
        // The added instruction makes two intents, and moving the second up puts it first, which
        // is the order checked below.
        compose.waitForText("INTENTS · 2")
        compose.onAllNodesWithContentDescription("Move up")[1].performClick()
        click("Verify")
        compose.waitForText("All caught up")
        assertEquals("verified", stub("records", 104).getString("status"))
        assertEquals(listOf("Say it is a joke", "Tell a short cat joke"), checklist(104))
        // The board then counts the record as verified.
        open("Datasets", "100% verified")
    }

    @Test
    fun verifyKeepsDraftsSkipsFlagsUndoesAndLoadsTheNextPage() {
        // Pages of two records, so later records arrive only through a next-page load.
        Stubs.control("chat.pageLimit", "2")
        open("Verify", "My order never arrived, can you check it?")
        // Removes the first intent of record 101; leaving for Train and coming back must keep that
        // draft, one intent left.
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        open("Train", "Can you change the delivery address?")
        open("Verify", "My order never arrived, can you check it?")
        compose.waitForText("INTENTS · 1")
        click("Skip")
        compose.waitForText("How do I reset my password?")
        // Skip moves on without a change; Flag marks record 102 flagged and moves on.
        click("Flag")
        compose.waitForText("My order never arrived, can you check it?")
        assertEquals("flagged", stub("records", 102).getString("status"))
        // Undo brings the flagged record back.
        click("Undo")
        compose.waitForText("How do I reset my password?")
        // performScrollTo brings the link on screen before the click; the question typed next is
        // stored as the record's clarifyQuestion.
        compose.onNodeWithText("Ask a clarifying question instead →").performScrollTo().performClick()
        type("Which account?"); click("Verify")
        compose.waitForText("My order never arrived, can you check it?")
        Stubs.control("chat.delay", "1000")
        // With the delay, this verify and the next page it loads stay pending long enough to check
        // that Refresh is hidden.
        click("Verify")
        // No Refresh while the verify and the next page it brings are pending.
        compose.onNodeWithContentDescription("Refresh").assertDoesNotExist()
        compose.waitForText("Cancel my subscription and refund last month")
        assertEquals("Which account?", stub("records", 102).getString("clarifyQuestion"))
        // Record 101 was verified with its kept draft, the one remaining intent.
        assertEquals(listOf("Explain the delivery window"), checklist(101))
    }

    @Test
    fun trainLabelsSkipsAndUndoesUntilTheQueueIsEmpty() {
        open("Train", "Can you change the delivery address?")
        // Labels the first queue record with one intent, so record 106 becomes labeled with it.
        type("Update the address"); click("Add"); click("Submit")
        compose.waitForText("I was charged twice this month")
        assertEquals(listOf("labeled", "Update the address"), stub("records", 106).let { listOf(it.getString("status"), checklist(106)[0]) })
        click("Undo")
        compose.waitForText("Can you change the delivery address?")
        // The skipped record goes to the end of the queue, so it comes back after the store
        // question; each clarifying submit clears one record until the queue is empty.
        click("Skip")
        for (next in listOf("where is the nearest store", "Can you change the delivery address?", "Queue empty")) {
            click("Ask a clarifying question instead →"); click("Submit")
            compose.waitForText(next)
        }
        open("Datasets", "labeled 5")
    }

    @Test
    fun corpusFiltersBySourceAndSendsNotesWithTheVerdict() {
        open("Corpus", "I had a rough day at work.")
        // The source filter lists each source with how many examples it has to review.
        click("all sources")
        compose.onNodeWithText("chat-logs  (3 to review)").assertExists()
        click("synthetic  (1 to review)")
        compose.waitForText("I started learning the cello.")
        // Needs work sends the typed notes with the verdict; with the only synthetic example done,
        // nothing is left to review.
        type("Ask about their teacher"); click("Needs work")
        compose.waitForText("Nothing to review")
        assertEquals(listOf("needs_work", "Ask about their teacher"), stub("examples", 504).let { listOf(it.getString("status"), it.getString("notes")) })
        click("Undo")
        compose.waitForText("I started learning the cello.")
    }

    @Test
    fun corpusSendsBlankNotesAsNullSkipsAndPages() {
        // One example per page, so every verdict or skip loads the next page.
        Stubs.control("chat.pageLimit", "1")
        open("Corpus", "I had a rough day at work.")
        // Notes of only spaces reach the backend as null.
        type("   "); click("Verify ✓")
        compose.waitForText("Guess my favourite colour!")
        assertTrue(stub("examples", 501).isNull("notes"))
        click("Skip")
        compose.waitForText("What time is it in Tokyo?")
        // Skip is recorded as status "skipped".
        assertEquals("skipped", stub("examples", 502).getString("status"))
    }

    @Test
    fun authorSavesPairsToAPersonaWithTheSplit() {
        open("Author", "Save Pairs")
        // Saves to the Luna persona instead of Shared, then adds a user turn and a bot turn with a
        // Warm mood.
        click("Save to: Shared"); click("Luna")
        type("Hi there"); click("Add Turn")
        type("Lovely to see you"); click("Mood: Neutral"); click("Warm"); click("Add Turn")
        click("Val"); click("Save Pairs")
        compose.waitForText("Saved 1 pair(s) to Luna")
        val pair = JSONArray(Stubs.control("chat.authored")).getJSONObject(0)
        // The pair holds kind "persona", the persona id, the split, both texts and the mood.
        assertEquals(listOf("persona", "luna", "val", "Hi there", "Lovely to see you", "Warm"),
            listOf("kind", "persona", "split", "user", "bot", "mood").map(pair::getString))
    }

    @Test
    fun authorKeepsTurnsWhenTheSaveFailsAndNeedsBothSides() {
        open("Author", "Save Pairs")
        // Starting with a bot turn leaves no user turn followed by a bot turn, so the save fails
        // but the turns are kept.
        click("Bot"); type("I speak first"); click("Add Turn")
        type("Then me"); click("Add Turn")
        click("Save Pairs")
        compose.waitForText("Save failed: no user turn followed by a bot turn")
        // Removing the bot turn leaves one user turn, and Save Pairs stays disabled until a bot
        // turn follows it.
        compose.onAllNodes(hasText("Remove") and hasClickAction())[0].performClick()
        compose.onNode(hasText("Save Pairs") and hasClickAction()).assertIsNotEnabled()
        type("Welcome back"); click("Add Turn"); click("Save Pairs")
        compose.waitForText("Saved 1 pair(s) to Shared")
        val pair = JSONArray(Stubs.control("chat.authored")).getJSONObject(0)
        // The saved pair is shared, with "Then me" as the user text and "Welcome back" as the bot
        // text.
        assertEquals(listOf("shared", "Then me", "Welcome back"), listOf("kind", "user", "bot").map(pair::getString))
    }
}
