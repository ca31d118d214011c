/*
 * Holds one question inside an approval, with its selectable options.
 */
package com.belratia.orbytllm.data

data class CodeQuestion(
    val question: String,
    val header: String,
    val multiSelect: Boolean,
    val options: List<CodeOption>
)
