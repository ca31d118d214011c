/*
 * Implements the Room database for the single `chat_feedback` table. The open delegate creates
 * that table on first use, drops FTS sync triggers before any migration, starts the invalidation
 * tracker on each open, and checks that the table on disk matches the expected columns. The
 * invalidation tracker watches only `chat_feedback`, and `clearAllTables` empties it. The DAO is
 * built once, on the first `feedbackDao()` call, and reused. No auto migrations or migration specs
 * are registered.
 */
package com.belratia.orbytllm.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
class ChatFeedbackDb_Impl : ChatFeedbackDb() {
  /**
   * Kotlin's default `lazy` is synchronized, so concurrent first calls still yield one shared DAO
   * instance.
   */
  private val _chatFeedbackDao: Lazy<ChatFeedbackDao> = lazy {
    ChatFeedbackDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The first hash must equal the one written into
    // `room_master_table` below, because Room compares the stored identity hash with it when
    // opening.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "07b6a0121c69d35f021d627e1ee175dd",
        "58075c7c8823029feef4dec8ac95bde2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Booleans and the `Long` timestamp are stored as INTEGER. Only the nullable Kotlin fields
        // (`context`, `persona`) lack NOT NULL. The entity's "shared" default for `scope` exists
        // only in Kotlin, not as a SQL DEFAULT.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_feedback` (`turnId` INTEGER NOT NULL, `userMessage` TEXT NOT NULL, `botReply` TEXT NOT NULL, `context` TEXT, `rating` INTEGER NOT NULL, `why` TEXT NOT NULL, `correction` TEXT NOT NULL, `mood` TEXT NOT NULL, `reject` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `scope` TEXT NOT NULL, `persona` TEXT, PRIMARY KEY(`turnId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row, so running creation again overwrites the hash
        // instead of adding a duplicate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '07b6a0121c69d35f021d627e1ee175dd')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `chat_feedback`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so observers are told about later writes to `chat_feedback`.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before migrations so that FTS content-sync triggers do not fire while tables are
        // being rebuilt.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected table description and compares it with what is read from the live
      // connection. A mismatch returns a failed result whose message holds both descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsChatFeedback: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position: 1 for `turnId` and 0 for every other
        // column. The third argument mirrors NOT NULL.
        _columnsChatFeedback.put("turnId", TableInfo.Column("turnId", "INTEGER", true, 1, null, 1))
        _columnsChatFeedback.put("userMessage", TableInfo.Column("userMessage", "TEXT", true, 0, null, 1))
        _columnsChatFeedback.put("botReply", TableInfo.Column("botReply", "TEXT", true, 0, null, 1))
        // Not-null is false here and for `persona`, matching the nullable columns in the CREATE
        // statement.
        _columnsChatFeedback.put("context", TableInfo.Column("context", "TEXT", false, 0, null, 1))
        _columnsChatFeedback.put("rating", TableInfo.Column("rating", "INTEGER", true, 0, null, 1))
        _columnsChatFeedback.put("why", TableInfo.Column("why", "TEXT", true, 0, null, 1))
        _columnsChatFeedback.put("correction", TableInfo.Column("correction", "TEXT", true, 0, null, 1))
        _columnsChatFeedback.put("mood", TableInfo.Column("mood", "TEXT", true, 0, null, 1))
        _columnsChatFeedback.put("reject", TableInfo.Column("reject", "INTEGER", true, 0, null, 1))
        _columnsChatFeedback.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsChatFeedback.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, 1))
        _columnsChatFeedback.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, 1))
        _columnsChatFeedback.put("persona", TableInfo.Column("persona", "TEXT", false, 0, null, 1))
        // Both sets are empty, so any foreign key or index found on disk makes the comparison
        // fail.
        val _foreignKeysChatFeedback: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatFeedback: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatFeedback: TableInfo = TableInfo("chat_feedback", _columnsChatFeedback, _foreignKeysChatFeedback, _indicesChatFeedback)
        val _existingChatFeedback: TableInfo = read(connection, "chat_feedback")
        // For example, a disk table without the `persona` column reads as different, so validation
        // fails instead of opening.
        if (!_infoChatFeedback.equals(_existingChatFeedback)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_feedback(com.belratia.orbytllm.data.ChatFeedbackEntity).
              | Expected:
              |""".trimMargin() + _infoChatFeedback + """
              |
              | Found:
              |""".trimMargin() + _existingChatFeedback)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views are mapped; `chat_feedback` is the only observed table.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_feedback")
  }

  public override fun clearAllTables() {
    // Passes false because the table declares no foreign keys, so none need deferring while
    // clearing.
    super.performClear(false, "chat_feedback")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO's converter needs are taken from `ChatFeedbackDao_Impl`.
    _typeConvertersMap.put(ChatFeedbackDao::class, ChatFeedbackDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty, since no auto-migration spec classes are needed.
    return _autoMigrationSpecsSet
  }

  /**
   * Builds an empty list, so no auto migrations are applied.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> = buildList {
  }

  /**
   * Returns the same lazily built instance on every call.
   */
  public override fun feedbackDao(): ChatFeedbackDao = _chatFeedbackDao.value
}
