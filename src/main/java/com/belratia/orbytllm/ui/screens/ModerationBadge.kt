/*
 * Holds one process-wide unread count, starting at zero, for the moderation badge.
 */
package com.belratia.orbytllm.ui.screens

import kotlinx.coroutines.flow.MutableStateFlow

/** Shared unread count for the moderation badge. */
object ModerationBadge {
    val unread = MutableStateFlow(0)
}
