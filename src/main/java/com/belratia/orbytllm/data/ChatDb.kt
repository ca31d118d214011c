package com.belratia.orbytllm.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

/** Every chat message of every conversation, oldest first; ChatDao_Impl runs these queries. */
@Dao
interface ChatDao {
    @Insert
    suspend fun insert(message: ChatMessageEntity): Long

    @Query("SELECT * FROM chat_messages ORDER BY id")
    fun all(): Flow<List<ChatMessageEntity>>

    /** The conversation of the newest stored message, or null when none is stored. */
    @Query("SELECT conversationId FROM chat_messages WHERE conversationId IS NOT NULL ORDER BY id DESC LIMIT 1")
    suspend fun lastConversationId(): String?
}

/** The chat history store, like ChatFeedbackDb. */
@Database(entities = [ChatMessageEntity::class], version = 1)
abstract class ChatDb : RoomDatabase() {
  abstract fun chatDao(): ChatDao

  companion object {
    @Volatile private var instance: ChatDb? = null

    fun get(context: Context): ChatDb =
      instance ?: synchronized(this) {
        instance ?: Room.databaseBuilder(context.applicationContext, ChatDb::class.java, "orbytllm-chat.db")
          .build()
          .also { instance = it }
      }
  }
}
