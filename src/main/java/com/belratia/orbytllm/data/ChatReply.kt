package com.belratia.orbytllm.data

/** One assistant reply for a conversation turn. */
data class ChatReply(
    val conversationId: String,
    val turnId: Int,
    val status: String,
    val reply: String?,
    val error: String?,
)
