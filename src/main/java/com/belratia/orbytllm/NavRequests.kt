/*
 * Holds process-wide navigation requests as state flows that MainActivity writes and screens can
 * collect. Each flow starts at null and keeps only its latest value, so a newer push replaces one
 * that has not yet been handled.
 */
package com.belratia.orbytllm

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Cross-screen navigation signals — "open this tab, and within it this section".
 *
 * Filled by the push deep-links in [MainActivity]:
 *  - [open] — the top-level tab to switch to.
 *  - [moderation] — what to open inside the Moderation tab.
 *  - [code] — the chat id to open in Code.
 *  - [page] — a page to open directly.
 *  - [support] — the support-reply classification id to show.
 */
object NavRequests {
    val open: MutableStateFlow<AppTab?> = MutableStateFlow(null)
    val moderation: MutableStateFlow<ModerationTarget?> = MutableStateFlow(null)
    /**
     * This is null when the push had no chat_id or a non-numeric one.
     */
    val code: MutableStateFlow<Long?> = MutableStateFlow(null)
    val page: MutableStateFlow<AppDestinations?> = MutableStateFlow(null)

    /** Classification id sent along with a support [page] request. */
    val support: MutableStateFlow<Long?> = MutableStateFlow(null)
}
