package com.belratia.orbytllm.data

/** A corpus source (dataset) with its example count per review status. */
data class ChatCorpusSummary(val dataset: String, val counts: Map<String, Int>)
