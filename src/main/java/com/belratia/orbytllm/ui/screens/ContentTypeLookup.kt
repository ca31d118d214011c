/*
 * Maps a list index to the content type of that chat; out-of-range indexes throw.
 */
package com.belratia.orbytllm.ui.screens

import com.belratia.orbytllm.data.CodeChat

class ContentTypeLookup(
    private val contentType: (CodeChat) -> Any?,
    private val chats: List<CodeChat>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(chats[index])
}
