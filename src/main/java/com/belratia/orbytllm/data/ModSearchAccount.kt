/*
 * Immutable record of one account result; every field except the three Boolean flags is nullable,
 * so readers must handle absent values.
 */
package com.belratia.orbytllm.data

data class ModSearchAccount(
    val deviceId: String?,
    val displayName: String?,
    val banned: Boolean,
    val shadowBanned: Boolean,
    val preserved: Boolean,
    val platform: Int?,
    val appVersionCode: String?,
    val updatedAt: String?
)
