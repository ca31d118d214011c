/*
 * Holds one dataset message with its status, clarify fields and checklist lines, and derives a
 * grouping key from them.
 */
package com.belratia.orbytllm.data

data class RecordItem(
    val id: Int,
    val datasetId: Int,
    val message: String,
    val status: String,
    val isClarify: Boolean,
    val clarifyQuestion: String?,
    val sourceIntent: String?,
    val split: String?,
    val checklist: List<ChecklistLine>,
) {
    /**
     * A clarify record yields "clarify" even if it has checklist lines; otherwise this is the
     * first line's mainIntent, or a dash if the checklist is empty.
     */
    val primaryBucket: String
        get() = if (isClarify) "clarify"
                else if (checklist.isNotEmpty()) checklist.first().mainIntent
                else "—"
}
