/*
 * Maps a list index to one chat row's composable, using the message at that index. The two
 * approval branches hand their cards a busy flag and a remembered decision callback. Both
 * callbacks go to chatViewDecide with the same shared busy, error, refresh and message states, so
 * a decision can update the list, report an error or trigger a refresh.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belratia.orbytllm.data.CodeMessage
import com.belratia.orbytllm.data.CodeStatus
import kotlinx.coroutines.CoroutineScope

// Renders one chat row, choosing the card by the message role.
internal class ChatViewItemContent(
    private val items: List<CodeMessage>,
    private val scope: CoroutineScope,
    private val messagesState: MutableState<List<CodeMessage>?>,
    private val onUnauthorized: () -> Unit,
    private val status: CodeStatus?,
    private val busyState: MutableState<Long?>,
    private val errorState: MutableState<String?>,
    private val refreshState: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be inside items, or the lookup throws.
        val message = items[index]
        when {
            // Checked before the plain approval branch, which would also match these messages. A
            // null approval fails the true comparison and falls through. A null answers map is
            // sent as a denial.
            message.role == "approval" && message.approval?.isQuestions == true -> QuestionsCard(
                message,
                busyState.value == message.id,
                remember(scope, messagesState, onUnauthorized, message) {
                    { answers: Map<String, String>? ->
                        chatViewDecide(
                            scope = scope,
                            busyState = busyState,
                            messagesState = messagesState,
                            onUnauthorized = onUnauthorized,
                            errorState = errorState,
                            refreshState = refreshState,
                            approvalId = message.id,
                            allow = answers != null,
                            answers = answers,
                        )
                    }
                },
            )
            // Allow is passed straight through and no answers are sent.
            message.role == "approval" -> ApprovalCard(
                message,
                busyState.value == message.id,
                remember(scope, messagesState, onUnauthorized, message) {
                    { allow: Boolean ->
                        chatViewDecide(
                            scope = scope,
                            busyState = busyState,
                            messagesState = messagesState,
                            onUnauthorized = onUnauthorized,
                            errorState = errorState,
                            refreshState = refreshState,
                            approvalId = message.id,
                            allow = allow,
                        )
                    }
                },
            )
            // Roles other than "approval" and "you" render as an answer bubble.
            message.role == "you" -> YourMessage(message, status)
            else -> AnswerBubble(message)
        }
    }
}
