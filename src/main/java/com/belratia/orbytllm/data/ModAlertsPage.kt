/*
 * One page of alert messages, its unread count and a more-pages flag.
 */
package com.belratia.orbytllm.data

data class ModAlertsPage(
    val alerts: List<ModMessage>,
    val unread: Int,
    val hasMore: Boolean,
)
