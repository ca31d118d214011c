/*
 * Checks the app shell on a fresh start. MainActivity opens on the empty Chat tab, asks for the
 * notification permission and shows the five tab buttons, and the Datasets tab's page menu
 * switches to its Author page. HostRule wraps the compose rule, so the backend and the shared
 * state are reset before the activity is launched.
 */
package com.belratia.orbytllm

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain runs HostRule's before() first, so the activity the compose rule starts finds the
     * reset state.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)

    @Test
    fun startsOnChatWithTheFiveTabsAndSwitchesPagesFromTheMenu() {
        compose.onNodeWithText("Say hi to start a conversation.").assertExists()
        // single() fails if the last permission request asked for no permission or for more than
        // one.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        for (label in listOf("Chat", "Moderation", "Code", "Datasets", "Settings")) {
            compose.onNode(hasText(label) and hasClickAction()).assertExists()
        }
        // Opening Datasets lands on its board, which loads over the network, hence the wait before
        // the menu is used.
        compose.onNode(hasText("Datasets") and hasClickAction()).performClick()
        compose.waitForText("Support intents")
        compose.onNodeWithContentDescription("Pages").performClick()
        compose.onNodeWithText("Author").performClick()
        compose.onNodeWithText("Save Pairs").assertExists()
    }
}
