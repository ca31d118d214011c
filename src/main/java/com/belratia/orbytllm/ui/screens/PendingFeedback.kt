package com.belratia.orbytllm.ui.screens

/** Feedback pending for a bot reply, with the message and context that produced it. */
internal data class PendingFeedback(
    val turnId: Int,
    val userMessage: String,
    val botReply: String,
    val contextJson: String,
    val persona: String?,
)
