package com.belratia.orbytllm.data

/** Account counts for a name ban. */
data class ModNameBanCounts(
    val accounts: Int, val toBan: Int, val alreadyBanned: Int, val admins: Int, val legalHold: Int,
)
