/*
 * Immutable value holder that pairs a list of ModOpener entries with a distinct count and a
 * capture flag.
 */
package com.belratia.orbytllm.data

data class ModOpeners(
    val distinctOpeners: Int,
    val textCaptured: Boolean,
    val openers: List<ModOpener>
)
