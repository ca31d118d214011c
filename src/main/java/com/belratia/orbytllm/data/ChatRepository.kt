package com.belratia.orbytllm.data

// Bot kinds.
const val BOT_BASE = "base"
/**
 * String constants, not an enum; only these two bot kinds are defined.
 */
const val BOT_SPATIAL = "spatial"
