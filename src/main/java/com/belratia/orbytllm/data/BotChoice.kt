package com.belratia.orbytllm.data

/** A bot chat can talk as; [detail] says why it is unavailable, or what it is. */
data class BotChoice(val id: String, val label: String, val available: Boolean, val detail: String?)
