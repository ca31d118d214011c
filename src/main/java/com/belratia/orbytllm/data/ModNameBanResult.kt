/*
 * Result of a name ban: an alreadyBanned flag plus counts, which may be null.
 */
package com.belratia.orbytllm.data

data class ModNameBanResult(
    val name: String,
    val alreadyBanned: Boolean,
    val counts: ModNameBanCounts?,
)
