/*
 * A message with role, text, status, links, an optional ModAlert, a read flag and an optional
 * threadId.
 */
package com.belratia.orbytllm.data

data class ModMessage(
    val id: Long,
    val threadId: Long?,
    val role: String,
    val text: String,
    val status: String,
    val links: List<ModLink>,
    val alert: ModAlert?,
    val read: Boolean,
    val createdAt: String?,
)
