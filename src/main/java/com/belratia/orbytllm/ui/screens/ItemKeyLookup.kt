/*
 * Maps a list index to a key by applying key to that chat; bad indexes throw.
 */
package com.belratia.orbytllm.ui.screens

import com.belratia.orbytllm.data.CodeChat

class ItemKeyLookup(
    private val key: (CodeChat) -> Any,
    private val chats: List<CodeChat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(chats[index])
}
