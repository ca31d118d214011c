package com.belratia.orbytllm.ui.screens

/** One turn of an editable transcript: speaker role, text and mood. */
internal data class AuthoredTurn(val role: String, val text: String, val mood: String)
