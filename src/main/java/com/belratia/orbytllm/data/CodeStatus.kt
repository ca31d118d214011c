/*
 * Immutable status value with value-based equality; codeEnabled and pendingCode may be null.
 */
package com.belratia.orbytllm.data

data class CodeStatus(val online: Boolean, val state: String, val codeEnabled: Boolean?, val pendingCode: Int?)
