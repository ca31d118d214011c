/*
 * Generic wrapper holding one page of items together with paging totals.
 */
package com.belratia.orbytllm.data

data class ModSearchPage<T>(
    val items: List<T>,
    val page: Int,
    val totalPages: Int,
    val total: Int
) {
    /**
     * Recomputed on every read: page 2 of 3 gives true, and page 3 of 3 gives false.
     */
    val hasMore: Boolean get() = page < totalPages
}
