/*
 * Immutable status snapshot; the pending question count and last-seen time may be null.
 */
package com.belratia.orbytllm.data

data class ModStatus(
    val online: Boolean,
    val state: String,
    val pendingQuestions: Int?,
    val lastSeen: String?,
)
