/*
 * Suggested action with its reason and an optional updatedAt timestamp string.
 */
package com.belratia.orbytllm.data

data class ModFeedback(val suggestedAction: String, val reason: String, val updatedAt: String?)
