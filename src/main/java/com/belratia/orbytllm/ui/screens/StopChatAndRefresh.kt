/*
 * Asks the server to stop a chat, reports any failure, then bumps a refresh counter.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belratia.orbytllm.data.CodeApi
import kotlinx.coroutines.CancellationException

internal suspend fun stopChatAndRefresh(
    chatId: Long,
    onUnauthorized: () -> Unit,
    errorState: MutableState<String?>,
    refreshState: MutableIntState,
) {
    try {
        CodeApi.stop(chatId)
    } catch (t: Throwable) {
        // Cancellation ends the caller here: no error and no refresh.
        if (t is CancellationException) throw t
        // An unauthorized failure calls onUnauthorized and leaves errorState alone. Any other
        // failure stores its message, which may be null.
        if (t is CodeApi.Unauthorized) {
            onUnauthorized()
        } else {
            errorState.value = t.message
        }
    }
    // This runs whether stop succeeded or failed, so observers refresh either way.
    refreshState.intValue = refreshState.intValue + 1
}
