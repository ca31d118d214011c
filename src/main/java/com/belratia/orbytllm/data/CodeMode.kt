/*
 * Maps a mode id string to one of four approval modes, each with a display label and help text.
 */
package com.belratia.orbytllm.data

/** Qwen Code's four approval modes. */
enum class CodeMode(val id: String, val label: String, val help: String) {
    PLAN("plan", "Plan", "Read-only. Qwen Code looks around and proposes a plan for you to approve."),
    ASK("ask", "Ask", "Every file edit and every command waits for you to approve it."),
    EDITS("edits", "Approve edits", "File edits in ~/Documents/Trials are approved for you; commands still ask."),
    AUTO("auto", "Auto", "Qwen Code's safety check approves routine actions; anything it flags still asks you.");

    companion object {
        /**
         * Unknown or null ids fall back to ASK, e.g. of("x") gives ASK.
         */
        fun of(id: String?) = entries.find { it.id == id } ?: ASK
    }
}
