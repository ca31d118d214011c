/*
 * Immutable thread record nesting its account list and an optional ModSearchPost, so postId and
 * associatedPost can each be null.
 */
package com.belratia.orbytllm.data

data class ModSearchThread(
    val id: Long,
    val postId: Long?,
    val posterDisplayName: String?,
    val replyDisplayName: String?,
    val updatedAt: String?,
    val accounts: List<ModSearchThreadAccount>,
    val associatedPost: ModSearchPost?
)
