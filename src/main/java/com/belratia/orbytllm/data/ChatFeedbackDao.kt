package com.belratia.orbytllm.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Star ratings kept on the device; ChatFeedbackDao_Impl runs these queries. */
@Dao
interface ChatFeedbackDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(feedback: ChatFeedbackEntity)

    @Query("SELECT * FROM chat_feedback")
    fun all(): Flow<List<ChatFeedbackEntity>>

    @Query("SELECT * FROM chat_feedback WHERE turnId = :turnId")
    suspend fun byTurn(turnId: Int): ChatFeedbackEntity?

    @Query("SELECT * FROM chat_feedback WHERE synced = 0")
    suspend fun unsynced(): List<ChatFeedbackEntity>
}
