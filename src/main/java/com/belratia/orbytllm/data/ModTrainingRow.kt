package com.belratia.orbytllm.data

/** One training data row. */
data class ModTrainingRow(
    val id: Long,
    val message: String,
    val labels: List<String>,
    val source: String?,
    val createdAt: String?,
)
