/*
 * Deletes a chat through the server API and records any failure. It then signals a reload,
 * whatever the result, unless the caller was cancelled.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belratia.orbytllm.data.CodeApi
import com.belratia.orbytllm.data.CodeChat
import kotlinx.coroutines.CancellationException

internal suspend fun deleteChatAndReload(
    chat: CodeChat,
    onUnauthorized: () -> Unit,
    errorState: MutableState<String?>,
    reloadState: MutableIntState,
) {
    try {
        CodeApi.deleteChat(chat.id)
    } catch (t: Throwable) {
        // Cancellation ends the caller here: no error and no reload.
        if (t is CancellationException) throw t
        // An unauthorized failure goes to onUnauthorized. Other failures put their message in
        // errorState.
        if (t is CodeApi.Unauthorized) {
            onUnauthorized()
        } else {
            errorState.value = t.message
        }
    }
    // Runs after both success and failure, so the list reloads even when the delete failed.
    reloadState.intValue = reloadState.intValue + 1
}
