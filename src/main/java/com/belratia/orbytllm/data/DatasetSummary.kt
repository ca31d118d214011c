/*
 * Describes a dataset with per-key counts; total sums them, 0 when empty.
 */
package com.belratia.orbytllm.data

data class DatasetSummary(
    val slug: String,
    val name: String,
    val kind: String,
    val origin: String?,
    val counts: Map<String, Int>,
) {
    val total: Int get() = counts.values.sum()
}
