/*
 * Keeps the Search screen's Compose state: mode, inputs, results, loading, error and expanded
 * item, while canSearch decides from the current inputs whether a query may run.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** All Search screen state. */
internal class SearchState {
    var mode by mutableStateOf(SearchMode.DEVICE)
    var query by mutableStateOf("")
    var second by mutableStateOf("") // the second name (conversations only)
    var results by mutableStateOf<SearchResults?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /** Key of the currently expanded item, or null. */
    var expanded by mutableStateOf<String?>(null)

    /** The (mode, query, second) the loaded results were run for. */
    var ran: Triple<SearchMode, String, String>? = null

    /**
     * DEVICE needs at least 6 characters after trimming, so " abc12 " fails; THREADS needs both
     * names non-blank; the other modes need a non-blank query.
     */
    fun canSearch(): Boolean = when (mode) {
        SearchMode.DEVICE -> query.trim().length >= 6
        SearchMode.THREADS -> query.isNotBlank() && second.isNotBlank()
        else -> query.isNotBlank()
    }
}
