package com.belratia.orbytllm.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Versioned Room DB; upgrades run explicit migrations so existing feedback
 * rows are kept. MIGRATION_1_2 adds the optional conversation `context`
 * column; MIGRATION_2_3 adds the `scope` column (default "shared") and the
 * optional `persona` column.
 */
@Database(
  entities = [ChatFeedbackEntity::class],
  version = 3
)
abstract class ChatFeedbackDb : RoomDatabase() {
  abstract fun feedbackDao(): ChatFeedbackDao

  companion object {
    /**
     * Volatile makes an instance published inside the lock visible to threads that read it without
     * locking.
     */
    @Volatile private var instance: ChatFeedbackDb? = null

    private val MIGRATION_1_2 = object : Migration(1, 2) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // Added without a default, so existing rows read back with a null context.
        db.execSQL("ALTER TABLE chat_feedback ADD COLUMN context TEXT")
      }
    }

    private val MIGRATION_2_3 = object : Migration(2, 3) {
      // SQLite requires a default when adding a NOT NULL column to a table that may already hold
      // rows.
      override fun migrate(db: SupportSQLiteDatabase) {
        // Existing rows get the 'shared' scope.
        db.execSQL("ALTER TABLE chat_feedback ADD COLUMN scope TEXT NOT NULL DEFAULT 'shared'")
        db.execSQL("ALTER TABLE chat_feedback ADD COLUMN persona TEXT")
      }
    }

    /**
     * The second null check inside the lock keeps two threads from each building a database.
     * applicationContext keeps the singleton from holding a shorter-lived Context.
     */
    fun get(context: Context): ChatFeedbackDb =
      instance ?: synchronized(this) {
        instance ?: Room.databaseBuilder(
          context.applicationContext, ChatFeedbackDb::class.java, "orbytllm-feedback.db",
        )
          .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
          .build()
          .also { instance = it }
      }
  }
}
