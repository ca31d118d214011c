/*
 * Pairs a role string with the text of one chat turn.
 */
package com.belratia.orbytllm.data

data class ChatTurnLine(val role: String, val text: String)
