/*
 * Holds one parsed chat turn with its steps, any approval request and error.
 */
package com.belratia.orbytllm.data

/** One turn of a coding chat. */
data class CodeMessage(
    val id: Long,
    val chatId: Long,
    val role: String,
    val text: String,
    val status: String,
    val mode: CodeMode?,
    val steps: List<CodeStep>,
    val approval: CodeApproval?,
    val decidedBy: String?,
    val error: String?,
    val createdAt: String?
) {
    /**
     * True only for the user's own turn while it is pending or running.
     */
    val active: Boolean get() = role == "you" && (status == "pending" || status == "running")
}
