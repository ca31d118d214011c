package com.belratia.orbytllm.data

/** A full Code conversation: its chat row plus all its messages. */
data class CodeThread(val chat: CodeChat, val messages: List<CodeMessage>)
