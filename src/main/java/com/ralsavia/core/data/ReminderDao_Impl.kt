/*
 * Implements ReminderDao against the reminders table through Room's SQLiteStatement API. The
 * constructor builds one upsert adapter holding an INSERT and an UPDATE statement. Upsert and
 * delete run on a writable connection inside a transaction, while all and get run read-only.
 * observeAll and all share the same row-mapping loop, and observeAll wraps it in a Flow that
 * re-queries whenever the reminders table changes. Every read maps each column by name into a
 * ReminderEntity and turns the stored integer autoSwitch back into a Boolean, and each statement
 * prepared here is closed in a finally block.
 */
package com.ralsavia.core.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "UNUSED_PARAMETER"])
public class ReminderDao_Impl(
  __db: RoomDatabase,
) : ReminderDao {
  /**
   * Database whose connections every method borrows through performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an insert and an update statement so upsert can write a row whether or not its airingId
   * already exists.
   */
  private val __upsertAdapterOfReminderEntity: EntityUpsertAdapter<ReminderEntity>
  init {
    this.__db = __db
    // Room's upsert adapter tries the INSERT first and, when it fails on a unique-key conflict,
    // runs the UPDATE with the same entity instead.
    this.__upsertAdapterOfReminderEntity = EntityUpsertAdapter<ReminderEntity>(object : EntityInsertAdapter<ReminderEntity>() {
      // The column order here must match the bind positions below: position 1 is airingId and
      // position 8 is status.
      protected override fun createQuery(): String = "INSERT INTO `reminders` (`airingId`,`channelId`,`channelName`,`title`,`startEpochSec`,`leadSec`,`autoSwitch`,`status`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReminderEntity) {
        statement.bindText(1, entity.airingId)
        statement.bindText(2, entity.channelId)
        statement.bindText(3, entity.channelName)
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.startEpochSec)
        statement.bindLong(6, entity.leadSec)
        // SQLite has no boolean column type, so autoSwitch is stored as 1 for true and 0 for
        // false.
        val _tmp: Int = if (entity.autoSwitch) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.status)
      }
    }, object : EntityDeleteOrUpdateAdapter<ReminderEntity>() {
      // The WHERE clause finds the existing row by airingId, which is the ninth parameter after
      // the eight SET values.
      protected override fun createQuery(): String = "UPDATE `reminders` SET `airingId` = ?,`channelId` = ?,`channelName` = ?,`title` = ?,`startEpochSec` = ?,`leadSec` = ?,`autoSwitch` = ?,`status` = ? WHERE `airingId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ReminderEntity) {
        statement.bindText(1, entity.airingId)
        statement.bindText(2, entity.channelId)
        statement.bindText(3, entity.channelName)
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.startEpochSec)
        statement.bindLong(6, entity.leadSec)
        val _tmp: Int = if (entity.autoSwitch) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.status)
        // Binding the same airingId as both the new value and the key means an update never moves
        // a row to another id.
        statement.bindText(9, entity.airingId)
      }
    })
  }

  /**
   * The arguments false, true ask for a writable connection inside a transaction, so the
   * insert-then-update pair commits or rolls back as one.
   */
  public override suspend fun upsert(reminder: ReminderEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfReminderEntity.upsert(_connection, reminder)
  }

  public override fun observeAll(): Flow<List<ReminderEntity>> {
    val _sql: String = "SELECT * FROM reminders ORDER BY startEpochSec"
    // The block runs once on collection and again after each write Room reports on the reminders
    // table, emitting a fresh sorted list each time; false means no transaction wraps the query.
    return createFlow(__db, false, arrayOf("reminders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by column name once per query, not per row, and a missing column
        // throws before any row is read.
        val _columnIndexOfAiringId: Int = getColumnIndexOrThrow(_stmt, "airingId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfLeadSec: Int = getColumnIndexOrThrow(_stmt, "leadSec")
        val _columnIndexOfAutoSwitch: Int = getColumnIndexOrThrow(_stmt, "autoSwitch")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<ReminderEntity> = mutableListOf()
        // step() advances one row and returns false after the last, so an empty table yields an
        // empty list, not null.
        while (_stmt.step()) {
          val _item: ReminderEntity
          val _tmpAiringId: String
          _tmpAiringId = _stmt.getText(_columnIndexOfAiringId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpLeadSec: Long
          _tmpLeadSec = _stmt.getLong(_columnIndexOfLeadSec)
          val _tmpAutoSwitch: Boolean
          val _tmp: Int
          // Any nonzero stored value reads back as true; for example, 1 gives true and 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfAutoSwitch).toInt()
          _tmpAutoSwitch = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              ReminderEntity(_tmpAiringId,_tmpChannelId,_tmpChannelName,_tmpTitle,_tmpStartEpochSec,_tmpLeadSec,_tmpAutoSwitch,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<ReminderEntity> {
    // Rows with equal startEpochSec come back in an order SQLite does not fix.
    val _sql: String = "SELECT * FROM reminders ORDER BY startEpochSec"
    // The arguments true, false ask for a read-only connection without a transaction; unlike
    // observeAll, this returns a single snapshot.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAiringId: Int = getColumnIndexOrThrow(_stmt, "airingId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfLeadSec: Int = getColumnIndexOrThrow(_stmt, "leadSec")
        val _columnIndexOfAutoSwitch: Int = getColumnIndexOrThrow(_stmt, "autoSwitch")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<ReminderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReminderEntity
          val _tmpAiringId: String
          _tmpAiringId = _stmt.getText(_columnIndexOfAiringId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpLeadSec: Long
          _tmpLeadSec = _stmt.getLong(_columnIndexOfLeadSec)
          val _tmpAutoSwitch: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoSwitch).toInt()
          _tmpAutoSwitch = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              ReminderEntity(_tmpAiringId,_tmpChannelId,_tmpChannelName,_tmpTitle,_tmpStartEpochSec,_tmpLeadSec,_tmpAutoSwitch,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(airingId: String): ReminderEntity? {
    // The ? placeholder is bound below, so airingId is passed as data and never spliced into the
    // SQL text.
    val _sql: String = "SELECT * FROM reminders WHERE airingId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameter positions start at 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, airingId)
        val _columnIndexOfAiringId: Int = getColumnIndexOrThrow(_stmt, "airingId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfLeadSec: Int = getColumnIndexOrThrow(_stmt, "leadSec")
        val _columnIndexOfAutoSwitch: Int = getColumnIndexOrThrow(_stmt, "autoSwitch")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: ReminderEntity?
        if (_stmt.step()) {
          val _tmpAiringId: String
          _tmpAiringId = _stmt.getText(_columnIndexOfAiringId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpLeadSec: Long
          _tmpLeadSec = _stmt.getLong(_columnIndexOfLeadSec)
          val _tmpAutoSwitch: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoSwitch).toInt()
          _tmpAutoSwitch = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              ReminderEntity(_tmpAiringId,_tmpChannelId,_tmpChannelName,_tmpTitle,_tmpStartEpochSec,_tmpLeadSec,_tmpAutoSwitch,_tmpStatus)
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
   * Runs as a write inside a transaction, like upsert.
   */
  public override suspend fun delete(airingId: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM reminders WHERE airingId = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, airingId)
        // step() executes the DELETE; an airingId with no matching row deletes nothing and raises
        // no error.
        step()
      } finally {
        close()
      }
    }
  }

  public companion object {
    /**
     * Empty because each ReminderEntity field maps to a text, integer or boolean column without a
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
