package com.belratia.orbytllm.data

/** A page of summaries plus the unread count and whether more pages follow. */
data class SupportPage(
    val emails: List<SupportEmailSummary>,
    val unread: Int,
    val hasMore: Boolean
)
