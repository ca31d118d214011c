/*
 * Pairs a bucket name with one instruction inside a label draft.
 */
package com.belratia.orbytllm.data

data class DraftItem(val bucket: String, val instruction: String)
