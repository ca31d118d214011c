/*
 * Summary of one code chat: mode, last message, running state, approvals waiting.
 */
package com.belratia.orbytllm.data

data class CodeChat(
    val id: Long,
    val title: String?,
    val mode: CodeMode,
    val updatedAt: String?,
    val lastMessage: CodeMessage?,
    val running: Boolean,
    val approvalsWaiting: Int,
)
