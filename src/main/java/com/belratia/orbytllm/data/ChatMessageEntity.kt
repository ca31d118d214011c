/*
 * Stores one message per row. An id of 0 lets Room assign a new key on insert, and
 * `conversationId` and `turnId` may be null.
 */
package com.belratia.orbytllm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: String?,
    val text: String,
    val isUser: Boolean,
    val turnId: Int? = null,
    val isFailed: Boolean = false,
    val createdAt: Long,
    val persona: String? = null,  // who said this message
)
