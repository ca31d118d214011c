/*
 * Implements ChatFeedbackDao over a RoomDatabase by turning ChatFeedbackEntity objects into rows
 * of the chat_feedback table and back. All writes go through one insert adapter, whose INSERT OR
 * REPLACE statement binds thirteen columns in a fixed order. Each read prepares a SELECT, finds
 * every column's index by name, then steps through the rows and rebuilds entities field by field.
 * all() returns a Flow that queries again when chat_feedback changes; byTurn and unsynced are
 * one-shot suspending reads. Booleans are stored as 0 or 1, and only context and persona may be
 * NULL.
 */
package com.belratia.orbytllm.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ChatFeedbackDao_Impl(
  private val db: RoomDatabase,
) : ChatFeedbackDao {
  /**
   * Holds the insert SQL and the binding logic, and is reused by every upsert call.
   */
  private val insertAdapterOfChatFeedbackEntity: EntityInsertAdapter<ChatFeedbackEntity> = object
      : EntityInsertAdapter<ChatFeedbackEntity>() {
    // OR REPLACE makes a conflicting row be replaced instead of raising a constraint error, so
    // upserting the same key twice leaves one row with the later values; the column order here
    // fixes the placeholder numbers used in bind.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `chat_feedback` (`turnId`,`userMessage`,`botReply`,`context`,`rating`,`why`,`correction`,`mood`,`reject`,`updatedAt`,`synced`,`scope`,`persona`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder indices are 1-based and follow the column list in createQuery, so reordering one
    // without the other would store fields in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: ChatFeedbackEntity) {
      // The Int is widened to Long because SQLite integers are bound through bindLong.
      statement.bindLong(1, entity.turnId.toLong())
      statement.bindText(2, entity.userMessage)
      statement.bindText(3, entity.botReply)
      // context is nullable, so a null is bound as SQL NULL; the other text fields are non-null
      // and are bound directly.
      val _tmpContext: String? = entity.context
      if (_tmpContext == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpContext)
      }
      statement.bindLong(5, entity.rating.toLong())
      statement.bindText(6, entity.why)
      statement.bindText(7, entity.correction)
      statement.bindText(8, entity.mood)
      // reject becomes 1 for true and 0 for false, since SQLite has no boolean type.
      val _tmp: Int = if (entity.reject) 1 else 0
      statement.bindLong(9, _tmp.toLong())
      statement.bindLong(10, entity.updatedAt)
      // synced uses the same encoding, and unsynced() depends on false being stored as exactly 0.
      val _tmp_1: Int = if (entity.synced) 1 else 0
      statement.bindLong(11, _tmp_1.toLong())
      statement.bindText(12, entity.scope)
      // persona is the only other nullable column and takes the same NULL branch as context.
      val _tmpPersona: String? = entity.persona
      if (_tmpPersona == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpPersona)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction, so the insert either completes or leaves
   * the table unchanged.
   */
  public override suspend fun upsert(feedback: ChatFeedbackEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfChatFeedbackEntity.insert(_connection, feedback)
  }

  /**
   * Emits the whole table as a list, and emits again whenever chat_feedback is invalidated by a
   * write.
   */
  public override fun all(): Flow<List<ChatFeedbackEntity>> {
    val _sql: String = "SELECT * FROM chat_feedback"
    // The table-name array tells Room which table's changes should make the flow query again; the
    // false flag means no transaction around the read.
    return createFlow(db, false, arrayOf("chat_feedback")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name rather than taken from SELECT * order, so columns appended
        // by ALTER TABLE still map correctly; a missing column throws instead of reading the wrong
        // data.
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfUserMessage: Int = getColumnIndexOrThrow(_stmt, "userMessage")
        val _columnIndexOfBotReply: Int = getColumnIndexOrThrow(_stmt, "botReply")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfCorrection: Int = getColumnIndexOrThrow(_stmt, "correction")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfReject: Int = getColumnIndexOrThrow(_stmt, "reject")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        // An empty table gives an empty list, not null.
        val _result: MutableList<ChatFeedbackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatFeedbackEntity
          val _tmpTurnId: Int
          // The stored 64-bit value is narrowed back to the entity's Int.
          _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId).toInt()
          val _tmpUserMessage: String
          _tmpUserMessage = _stmt.getText(_columnIndexOfUserMessage)
          val _tmpBotReply: String
          _tmpBotReply = _stmt.getText(_columnIndexOfBotReply)
          val _tmpContext: String?
          if (_stmt.isNull(_columnIndexOfContext)) {
            _tmpContext = null
          } else {
            _tmpContext = _stmt.getText(_columnIndexOfContext)
          }
          val _tmpRating: Int
          _tmpRating = _stmt.getLong(_columnIndexOfRating).toInt()
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpCorrection: String
          _tmpCorrection = _stmt.getText(_columnIndexOfCorrection)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpReject: Boolean
          val _tmp: Int
          // Any nonzero value reads as true, for example 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfReject).toInt()
          _tmpReject = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp_1 != 0
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          // Arguments are positional and must stay in ChatFeedbackEntity's constructor order;
          // swapping two String fields would compile and silently mix them up.
          _item =
              ChatFeedbackEntity(_tmpTurnId,_tmpUserMessage,_tmpBotReply,_tmpContext,_tmpRating,_tmpWhy,_tmpCorrection,_tmpMood,_tmpReject,_tmpUpdatedAt,_tmpSynced,_tmpScope,_tmpPersona)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row for one turnId, or null if none exists; it uses a read-only connection without
   * a transaction.
   */
  public override suspend fun byTurn(turnId: Int): ChatFeedbackEntity? {
    val _sql: String = "SELECT * FROM chat_feedback WHERE turnId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The turnId argument fills the single ? placeholder at index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, turnId.toLong())
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfUserMessage: Int = getColumnIndexOrThrow(_stmt, "userMessage")
        val _columnIndexOfBotReply: Int = getColumnIndexOrThrow(_stmt, "botReply")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfCorrection: Int = getColumnIndexOrThrow(_stmt, "correction")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfReject: Int = getColumnIndexOrThrow(_stmt, "reject")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _result: ChatFeedbackEntity?
        if (_stmt.step()) {
          val _tmpTurnId: Int
          _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId).toInt()
          val _tmpUserMessage: String
          _tmpUserMessage = _stmt.getText(_columnIndexOfUserMessage)
          val _tmpBotReply: String
          _tmpBotReply = _stmt.getText(_columnIndexOfBotReply)
          val _tmpContext: String?
          if (_stmt.isNull(_columnIndexOfContext)) {
            _tmpContext = null
          } else {
            _tmpContext = _stmt.getText(_columnIndexOfContext)
          }
          val _tmpRating: Int
          _tmpRating = _stmt.getLong(_columnIndexOfRating).toInt()
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpCorrection: String
          _tmpCorrection = _stmt.getText(_columnIndexOfCorrection)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpReject: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReject).toInt()
          _tmpReject = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp_1 != 0
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          _result =
              ChatFeedbackEntity(_tmpTurnId,_tmpUserMessage,_tmpBotReply,_tmpContext,_tmpRating,_tmpWhy,_tmpCorrection,_tmpMood,_tmpReject,_tmpUpdatedAt,_tmpSynced,_tmpScope,_tmpPersona)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-shot list of rows whose synced flag is stored as 0, i.e. false; the list is
   * empty when everything is synced.
   */
  public override suspend fun unsynced(): List<ChatFeedbackEntity> {
    val _sql: String = "SELECT * FROM chat_feedback WHERE synced = 0"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Same name-based index lookup as in all(), redone for each call because each call
        // prepares a new statement.
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfUserMessage: Int = getColumnIndexOrThrow(_stmt, "userMessage")
        val _columnIndexOfBotReply: Int = getColumnIndexOrThrow(_stmt, "botReply")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfCorrection: Int = getColumnIndexOrThrow(_stmt, "correction")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfReject: Int = getColumnIndexOrThrow(_stmt, "reject")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _result: MutableList<ChatFeedbackEntity> = mutableListOf()
        // Each row is rebuilt with the same mapping as all() and byTurn, so a change to one
        // column's handling must be repeated in all three readers and in bind.
        while (_stmt.step()) {
          val _item: ChatFeedbackEntity
          val _tmpTurnId: Int
          _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId).toInt()
          val _tmpUserMessage: String
          _tmpUserMessage = _stmt.getText(_columnIndexOfUserMessage)
          val _tmpBotReply: String
          _tmpBotReply = _stmt.getText(_columnIndexOfBotReply)
          val _tmpContext: String?
          if (_stmt.isNull(_columnIndexOfContext)) {
            _tmpContext = null
          } else {
            _tmpContext = _stmt.getText(_columnIndexOfContext)
          }
          val _tmpRating: Int
          _tmpRating = _stmt.getLong(_columnIndexOfRating).toInt()
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpCorrection: String
          _tmpCorrection = _stmt.getText(_columnIndexOfCorrection)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpReject: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReject).toInt()
          _tmpReject = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp_1 != 0
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          _item =
              ChatFeedbackEntity(_tmpTurnId,_tmpUserMessage,_tmpBotReply,_tmpContext,_tmpRating,_tmpWhy,_tmpCorrection,_tmpMood,_tmpReject,_tmpUpdatedAt,_tmpSynced,_tmpScope,_tmpPersona)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here frees the statement whether or not the loop finished normally.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The entity uses only integer and text columns, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
