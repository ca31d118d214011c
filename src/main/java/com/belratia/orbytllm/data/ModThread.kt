/*
 * Immutable thread summary whose title, update time and latest message may be absent.
 */
package com.belratia.orbytllm.data

data class ModThread(
    val id: Long,
    val title: String?,
    val updatedAt: String?,
    val lastMessage: ModMessage?,
    val pending: Boolean,
)
