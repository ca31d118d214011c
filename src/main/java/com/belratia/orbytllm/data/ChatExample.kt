package com.belratia.orbytllm.data

/** One chat example of the corpus: the conversation before a reply, the reply and its review notes. */
data class ChatExample(
    val id: Int,
    val dataset: String,
    val split: String,
    val responseMood: String,
    val context: List<ChatTurnLine>,
    val response: String,
    val notes: String?,
)

/** One page of chat examples; a null nextCursor means no further page. */
data class ChatExamplePage(val examples: List<ChatExample>, val nextCursor: Int?)
