/*
 * Lists the Search screen's query kinds, each pairing a field label with its input hint.
 */
package com.belratia.orbytllm.ui.screens

internal enum class SearchMode(val label: String, val hint: String) {
    DEVICE("Device ID", "First 6+ characters of the device ID"),
    NAME("Display name", "Exact display name, e.g. Black Lavender"),
    TEXT("Post text", "Words in an original post, e.g. meet me at"),
    THREADS("Conversation", "First exact display name")
}
