package com.belratia.orbytllm.data

/** The trained persona answering chat right now: its slug and display name. */
data class ActivePersona(val slug: String, val name: String)
