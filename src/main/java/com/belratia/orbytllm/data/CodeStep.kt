package com.belratia.orbytllm.data

/**
 * One step of a coding task.
 */
data class CodeStep(val title: String, val status: String, val approval: String?)
