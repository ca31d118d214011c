/*
 * Holds one feedback row per turn, keyed by `turnId`. When an instance is constructed, `scope`
 * defaults to "shared" and `persona` to null.
 */
package com.belratia.orbytllm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_feedback")
data class ChatFeedbackEntity(
    @PrimaryKey val turnId: Int,
    val userMessage: String,
    val botReply: String,
    val context: String?,
    val rating: Int,
    val why: String,
    val correction: String,
    val mood: String,
    val reject: Boolean,
    val updatedAt: Long,
    val synced: Boolean,
    val scope: String = "shared",
    val persona: String? = null,
)
