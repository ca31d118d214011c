package com.belratia.orbytllm.data

/** The intent buckets a checklist line's main intent is chosen from. */
object Buckets {
    val ALL = listOf("Task", "Info", "Chat", "Other")
}
