/*
 * Minimal account entry inside a thread, where deviceId is required and displayName may be null.
 */
package com.belratia.orbytllm.data

data class ModSearchThreadAccount(val deviceId: String, val displayName: String?)
