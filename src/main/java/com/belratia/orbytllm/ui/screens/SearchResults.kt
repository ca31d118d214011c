/*
 * Wraps one search's results as accounts, posts or threads, each exposing total, page and hasMore
 * for paging.
 */
package com.belratia.orbytllm.ui.screens

import com.belratia.orbytllm.data.ModSearchAccount
import com.belratia.orbytllm.data.ModSearchPost
import com.belratia.orbytllm.data.ModSearchThread

internal sealed interface SearchResults {
    val total: Int
    val page: Int
    val hasMore: Boolean
    /**
     * Account results come as one unpaged list, so total is the list size, page is 1 and hasMore
     * is false.
     */
    data class Accounts(val items: List<ModSearchAccount>) : SearchResults {
        override val total get() = items.size
        override val page get() = 1
        override val hasMore get() = false
    }
    data class Posts(
        val items: List<ModSearchPost>,
        override val total: Int,
        override val page: Int,
        override val hasMore: Boolean
    ) : SearchResults
    data class Threads(
        val items: List<ModSearchThread>,
        override val total: Int,
        override val page: Int,
        override val hasMore: Boolean
    ) : SearchResults
}
