package com.belratia.orbytllm.data

/** One row in the Support inbox list (no body). */
data class SupportEmailSummary(
    val id: Long,
    val fromName: String,
    val fromAddress: String,
    val subject: String,
    val summary: String,
    val receivedAt: String?,
    val read: Boolean
)
