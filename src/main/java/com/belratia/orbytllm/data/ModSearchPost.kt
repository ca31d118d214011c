/*
 * Immutable record of one post; id and message are always present, while parentPostId, identity
 * fields and the createdAt string may be null.
 */
package com.belratia.orbytllm.data

data class ModSearchPost(
    val id: Long,
    val parentPostId: Long?,
    val displayName: String?,
    val deviceId: String?,
    val message: String,
    val hasMedia: Boolean,
    val removed: Boolean,
    val isAfterDark: Boolean,
    val createdAt: String?
)
