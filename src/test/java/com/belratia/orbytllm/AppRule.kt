package com.belratia.orbytllm

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.belratia.orbytllm.data.BOT_BASE
import com.belratia.orbytllm.data.ChatFeedbackDb
import com.belratia.orbytllm.data.ChatRepository
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.stubs.Stubs
import com.belratia.orbytllm.ui.screens.ModerationBadge
import com.belratia.orbytllm.ui.screens.SupportBadge
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * What the host does before the app starts: the stand-in backends run (before any API object is
 * built) with freshly seeded state, Firebase's provider has run, and the process-wide requests,
 * badges, moderation key, chat (conversation, bot, stored ratings) left by an earlier test in this
 * sandbox are cleared.
 */
class HostRule(private val key: String? = null) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        Stubs.start()
        Stubs.reset()
        FirebaseApp.getApps(context).forEach { it.delete() }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.belratia.orbytllm.firebaseinitprovider")
        NavRequests.open.value = null
        NavRequests.page.value = null
        NavRequests.moderation.value = null
        NavRequests.code.value = null
        NavRequests.support.value = null
        ModerationBadge.unread.value = 0
        SupportBadge.unread.value = 0
        ModerationApi.saveKey(context, key)
        Fcm.token = null
        ChatRepository.newChat()
        ChatRepository.selectBot(BOT_BASE)
        // Room refuses the main thread; the stand-in numbers turns from 1 again, so old ratings would match
        thread { ChatFeedbackDb.get(context).clearAllTables() }.join()
    }
}

/** Waits (the network runs on other threads) until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
