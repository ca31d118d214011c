/*
 * Optional text with uses, otherSenders, status, and first and last timestamp strings.
 */
package com.belratia.orbytllm.data

data class ModOpener(
    val text: String?, val uses: Int, val otherSenders: Int,
    val status: String?, val firstAt: String?, val lastAt: String?,
)
