/*
 * A typed link whose deviceId, label, url and decisionId are all optional.
 */
package com.belratia.orbytllm.data

data class ModLink(
    val type: String, val deviceId: String?, val label: String?,
    val url: String?, val decisionId: Long?,
)
