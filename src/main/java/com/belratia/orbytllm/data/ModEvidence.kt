/*
 * Pairs a type and an optional id with a why string.
 */
package com.belratia.orbytllm.data

data class ModEvidence(val type: String, val id: String?, val why: String)
