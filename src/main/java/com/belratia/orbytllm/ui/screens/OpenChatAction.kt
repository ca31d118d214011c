/*
 * Wraps a chat and a callback so that calling it with no arguments passes that chat's id to
 * onOpen.
 */
package com.belratia.orbytllm.ui.screens

import com.belratia.orbytllm.data.CodeChat

internal class OpenChatAction(
    private val onOpen: (Long) -> Unit,
    private val chat: CodeChat,
) : () -> Unit {
    override fun invoke() {
        onOpen(chat.id)
    }
}
