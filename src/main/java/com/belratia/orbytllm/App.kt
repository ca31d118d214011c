/*
 * The Compose shell: the bottom bar of AppTab entries, the page of the selected tab, the header
 * menu that lists the tab's pages, and the launch-time update check. Deep links arrive through
 * NavRequests: open and page switch tab and page (a moderation target picks its page), and the
 * moderation, code and support targets are handed to their pages until the user moves on.
 */
package com.belratia.orbytllm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.ui.UpdateBanner
import com.belratia.orbytllm.ui.screens.AlertsScreen
import com.belratia.orbytllm.ui.screens.AskScreen
import com.belratia.orbytllm.ui.screens.AuthorScreen
import com.belratia.orbytllm.ui.screens.ChatScreen
import com.belratia.orbytllm.ui.screens.CodeScreen
import com.belratia.orbytllm.ui.screens.CorpusReviewScreen
import com.belratia.orbytllm.ui.screens.DatasetsScreen
import com.belratia.orbytllm.ui.screens.DecisionsScreen
import com.belratia.orbytllm.ui.screens.ModHomeScreen
import com.belratia.orbytllm.ui.screens.ModerationBadge
import com.belratia.orbytllm.ui.screens.SearchScreen
import com.belratia.orbytllm.ui.screens.SettingsScreen
import com.belratia.orbytllm.ui.screens.SupportBadge
import com.belratia.orbytllm.ui.screens.SupportScreen
import com.belratia.orbytllm.ui.screens.TrainScreen
import com.belratia.orbytllm.ui.screens.TrainingReviewScreen
import com.belratia.orbytllm.ui.screens.VerifyScreen
import com.belratia.orbytllm.ui.theme.OrbytLLMTheme

/** The page a moderation deep link opens. */
internal fun moderationPage(target: ModerationTarget): AppDestinations = when {
    target.askDeviceId != null || target.threadId != null -> AppDestinations.ASK
    target.alertMessageId != null -> AppDestinations.ALERTS
    target.training -> AppDestinations.TRAINING_REVIEW
    target.sourceId != null -> AppDestinations.DECISIONS
    else -> AppDestinations.MOD_HOME
}

@Composable
fun App() {
    OrbytLLMTheme {
        val context = LocalContext.current
        var tab by rememberSaveable { mutableStateOf(AppTab.CHAT) }
        var page by rememberSaveable { mutableStateOf(AppDestinations.CHAT) }
        var menuOpen by remember { mutableStateOf(false) }
        val modUnread by ModerationBadge.unread.collectAsState()
        val supportUnread by SupportBadge.unread.collectAsState()
        val moderation by NavRequests.moderation.collectAsState()
        val codeChat by NavRequests.code.collectAsState()
        val supportEmail by NavRequests.support.collectAsState()

        // A page the user picks drops the deep-link targets, so they don't reopen later.
        fun go(p: AppDestinations) {
            menuOpen = false
            NavRequests.moderation.value = null
            NavRequests.code.value = null
            NavRequests.support.value = null
            tab = AppTab.entries.first { p in it.pages }
            page = p
        }

        // Before the first composition, so a page restored from saved state finds the stored key.
        remember { ModerationApi.loadKey(context) }
        LaunchedEffect(Unit) {
            NavRequests.open.collect { t ->
                if (t == null) return@collect
                tab = t
                page = if (t == AppTab.MODERATION) NavRequests.moderation.value?.let(::moderationPage) ?: t.pages.first()
                    else t.pages.first()
                NavRequests.open.value = null
            }
        }
        LaunchedEffect(Unit) {
            NavRequests.page.collect { p ->
                if (p == null) return@collect
                tab = AppTab.entries.first { p in it.pages }
                page = p
                NavRequests.page.value = null
            }
        }

        val onMenu = { menuOpen = true }
        Scaffold(
            bottomBar = {
                NavigationBar {
                    AppTab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = t == tab,
                            onClick = { go(t.pages.first()) },
                            icon = {
                                val count = if (t == AppTab.MODERATION) modUnread + supportUnread else 0
                                BadgedBox(badge = { if (count > 0) Badge { Text("$count") } }) {
                                    Icon(painterResource(t.icon), contentDescription = null)
                                }
                            },
                            label = { Text(t.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when (page) {
                    AppDestinations.CHAT -> ChatScreen(onMenu = onMenu)
                    AppDestinations.MOD_HOME -> ModHomeScreen(onMenu = onMenu)
                    AppDestinations.ALERTS -> AlertsScreen(onMenu = onMenu, alertId = moderation?.alertMessageId)
                    AppDestinations.DECISIONS -> DecisionsScreen(onMenu = onMenu, sourceId = moderation?.sourceId)
                    AppDestinations.ASK -> AskScreen(onMenu = onMenu, threadId = moderation?.threadId, deviceId = moderation?.askDeviceId)
                    AppDestinations.SEARCH -> SearchScreen(onMenu = onMenu)
                    AppDestinations.TRAINING_REVIEW -> TrainingReviewScreen(onMenu = onMenu)
                    AppDestinations.SUPPORT -> SupportScreen(onMenu = onMenu, emailId = supportEmail)
                    AppDestinations.CODE -> CodeScreen(onMenu = onMenu, openChat = codeChat)
                    AppDestinations.DATASETS -> DatasetsScreen(onMenu = onMenu)
                    AppDestinations.VERIFY -> VerifyScreen(onMenu = onMenu)
                    AppDestinations.TRAIN -> TrainScreen(onMenu = onMenu)
                    AppDestinations.CORPUS -> CorpusReviewScreen(onMenu = onMenu)
                    AppDestinations.AUTHOR -> AuthorScreen(onMenu = onMenu)
                    AppDestinations.SETTINGS -> SettingsScreen(onMenu = onMenu)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    tab.pages.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p.label) },
                            leadingIcon = { Icon(painterResource(p.icon), contentDescription = null) },
                            onClick = { go(p) },
                        )
                    }
                }
            }
        }
        UpdateBanner()
    }
}
