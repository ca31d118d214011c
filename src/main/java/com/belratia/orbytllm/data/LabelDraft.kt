/*
 * A loaded draft: its items plus the clarify flag and question.
 */
package com.belratia.orbytllm.data

data class LabelDraft(val items: List<DraftItem>, val clarify: Boolean, val clarifyQuestion: String)
