/*
 * One moderation decision with a Long id, its verdict and rationale, plus the target account's
 * existence and ban states.
 */
package com.belratia.orbytllm.data

/**
 * Account flags are independent booleans; nothing here ties them together.
 */
data class ModDecision(
    val id: Long,
    val sourceId: String?,
    val deviceId: String,
    val displayName: String?,
    val accountExists: Boolean,
    val accountBanned: Boolean,
    val accountShadowBanned: Boolean,
    val action: String,
    val confidence: Double?,
    val minorConcern: Boolean,
    val summary: String,
    val rules: List<String>,
    val evidence: List<ModEvidence>,
    val counterEvidence: List<String>,
    val overrides: List<String>,
    val itemId: String?,
    val kind: String?,
    val reviewedAt: String?,
    val feedback: ModFeedback?,
)
