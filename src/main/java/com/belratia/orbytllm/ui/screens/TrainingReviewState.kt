/*
 * Holds the review screen's state in Compose snapshot state, so writing any field recomposes the
 * composables that read it.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belratia.orbytllm.data.ModTrainingRow

/**
 * State holder for the training review screen.
 */
internal class TrainingReviewState {
    /** Filter flag for the loaded rows; on by default. */
    var aiOnly by mutableStateOf(true)
    /** Rows on the current page; `null` until set. */
    var rows by mutableStateOf<List<ModTrainingRow>?>(null)
    /**
     * Starts empty rather than null, unlike rows.
     */
    var labels by mutableStateOf<List<String>>(emptyList())
    /** The row count the server reports across all pages. */
    var total by mutableStateOf(0)
    /** 1-indexed current page. */
    var page by mutableStateOf(1)
    /**
     * False until a load sets it.
     */
    var hasMore by mutableStateOf(false)
    var loading by mutableStateOf(false)
    /**
     * Null when no message is set.
     */
    var error by mutableStateOf<String?>(null)

    /** Counter that is changed to request a re-fetch. */
    var reload by mutableIntStateOf(0)
}
