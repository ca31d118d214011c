/*
 * One page of ModDecision items; hasMore tells whether more pages follow.
 */
package com.belratia.orbytllm.data

data class ModDecisionsPage(val items: List<ModDecision>, val hasMore: Boolean)
