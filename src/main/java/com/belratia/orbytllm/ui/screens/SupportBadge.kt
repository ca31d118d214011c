/*
 * Holds one process-wide unread count, starting at zero, for the support badge.
 */
package com.belratia.orbytllm.ui.screens

import kotlinx.coroutines.flow.MutableStateFlow

/** Shared unread count for the support badge. */
object SupportBadge {
    val unread = MutableStateFlow(0)
}
