/*
 * One checklist entry: a position, a main intent and an instruction.
 */
package com.belratia.orbytllm.data

data class ChecklistLine(val position: Int, val mainIntent: String, val instruction: String)
