/*
 * Pairs a list of records with a nextCursor that may be null.
 */
package com.belratia.orbytllm.data

data class RecordPage(
    val records: List<RecordItem>,
    val nextCursor: Int?,
)
