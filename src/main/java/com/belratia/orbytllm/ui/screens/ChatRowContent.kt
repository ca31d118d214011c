/*
 * Draws one chat card as a row: a weighted left column with title, status preview and mode pill,
 * and a right column with the relative update time and, when allowed, a delete button. Preview text
 * and colour follow one precedence order. Tapping the button launches deleteChatAndReload in the
 * caller's coroutine scope with the chat, the unauthorized callback and the caller-owned error and
 * reload state holders.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.data.CodeChat
import com.belratia.orbytllm.ui.Pill
import com.belratia.orbytllm.ui.theme.OrbAmber
import com.belratia.orbytllm.ui.theme.OrbBlue
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextDim
import com.belratia.orbytllm.ui.theme.OrbTextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of one chat card: title, status preview, mode, last update and, for idle chats, a delete button. */
@Composable
internal fun ColumnScope.ChatRowContent(
    chat: CodeChat,
    scope: CoroutineScope,
    onUnauthorized: () -> Unit,
    error: MutableState<String?>,
    reload: MutableIntState,
) {
    Row(
        modifier = Modifier.padding(all = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all width left after the 8 dp spacer and the right column,
        // so long titles ellipsize instead of pushing the timestamp out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = chat.title ?: "New chat",
                color = OrbText,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Pending approvals beat running, which beats the last message; e.g. approvalsWaiting
            // = 2 with running = true shows "Waiting for your approval", and a chat with no last
            // message shows an empty line.
            val preview: String = when {
                chat.approvalsWaiting > 0 -> "Waiting for your approval"
                chat.running -> "Running…"
                else -> chat.lastMessage?.text ?: ""
            }
            // Checks the same conditions in the same order as preview, so amber, blue or muted
            // always matches the text chosen above.
            Text(
                text = preview,
                color = if (chat.approvalsWaiting > 0) OrbAmber else if (chat.running) OrbBlue else OrbTextMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            Pill(chat.mode.label, modeColor(chat.mode))
        }
        Spacer(modifier = Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = codeRelTime(chat.updatedAt),
                color = OrbTextDim,
                style = MaterialTheme.typography.labelSmall
            )
            // The delete button is only offered while the chat is not running.
            if (!chat.running) {
                // Keyed on scope, chat and onUnauthorized, so a new chat value builds a fresh
                // lambda instead of acting on an old one; error and reload are not keys, so the
                // holders captured first stay in use.
                val onClick: () -> Unit = remember(scope, chat, onUnauthorized) {
                    { scope.launch { deleteChatAndReload(chat, onUnauthorized, error, reload) } }
                }
                IconButton(onClick = onClick) {
                    Icon(Icons.Outlined.Delete, contentDescription = null)
                }
            }
        }
    }
}
