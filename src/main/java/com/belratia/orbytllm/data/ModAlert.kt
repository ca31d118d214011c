/*
 * Carries one moderation alert as immutable values with data-class equality and copying.
 */
package com.belratia.orbytllm.data

/**
 * Only confidence, itemId, kind, decisionId, environment and alertId may be null.
 */
data class ModAlert(
    val action: String,
    val confidence: Double?,
    val minorConcern: Boolean,
    val deviceId: String,
    val summary: String,
    val rules: List<String>,
    val evidence: List<ModEvidence>,
    val counterEvidence: List<String>,
    val overrides: List<String>,
    val itemId: String?,
    val kind: String?,
    val decisionId: Long?,
    val environment: String?,
    val alertId: String?,
)
