/*
 * Holds one page of training rows plus the paging counts behind hasMore.
 */
package com.belratia.orbytllm.data

/** One page of training data. */
data class ModTrainingPage(
    val rows: List<ModTrainingRow>,
    val labels: List<String>,
    val page: Int,
    val totalPages: Int,
    val total: Int,
) {
    /**
     * For example, page 2 of 3 gives true, but page 3 of 3 gives false.
     */
    val hasMore: Boolean get() = page < totalPages
}
