package com.belratia.orbytllm.data

/** Whether the server is up, the persona, and the available bots. */
data class ChatStatus(
    val online: Boolean,
    val persona: String?,
    val personaName: String?,
    val bots: List<BotChoice> = emptyList(),
)
