/*
 * Holds a training job's counters and status text, deriving busy from status.
 */
package com.belratia.orbytllm.data

/** Progress of a training job. */
data class ModTrainingJob(
    val id: String,
    val status: String,
    val total: Int,
    val processed: Int,
    val created: Int,
    val skipped: Int,
    val error: String?,
    val requestedAt: String?,
    val updatedAt: String?,
) {
    /**
     * True only for "queued" or "running"; any other status string counts as idle.
     */
    val busy: Boolean get() = status == "queued" || status == "running"
}
