package com.belratia.orbytllm

/** Optional moderation target supplied by a push. */
data class ModerationTarget(
    // The source behind a moderation push.
    val sourceId: String?,
    // The alert row (message_id) when the push is an alert.
    val alertMessageId: Long?,
    // The thread named by the push.
    val threadId: Long?,
    // Whether the push is a training push.
    val training: Boolean = false,
    // The device to preselect on the Ask page.
    val askDeviceId: String? = null,
)
