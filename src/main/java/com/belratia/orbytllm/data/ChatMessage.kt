package com.belratia.orbytllm.data

/**
 * With the defaults, a message has no turn or persona and is neither pending nor failed.
 */
data class ChatMessage(
    val text: String,
    val isUser: Boolean,
    val turnId: Int? = null,   // turn this message belongs to; null when there is none
    val pending: Boolean = false, // the "…" placeholder shown while a reply is awaited
    val failed: Boolean = false,  // a bot row standing for a reply that didn't come
    val persona: String? = null,   // who said this message
)
