/*
 * Holds one selectable answer for a question: its label plus a description.
 */
package com.belratia.orbytllm.data

data class CodeOption(val label: String, val description: String)
