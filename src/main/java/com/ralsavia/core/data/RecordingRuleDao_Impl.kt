/*
 * Stores recording rules in the `recording_rules` table of a Room database and reads them back as
 * `RecordingRuleEntity` objects. Writes go through `upsert`, which pairs an insert statement with
 * an update-by-id statement, and through `delete`, which removes one row by id. Reads come from
 * `all()`, which returns one snapshot, and `observeAll()`, which re-runs the same query each time
 * the table is invalidated. Both read paths use the same `createdAtSec, id` ordering and the same
 * column-by-column mapping, so a schema change must be mirrored in both of them and in both bind
 * methods.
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
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "LocalVariableName",
    "RedundantVisibilityModifier", "RemoveEmptySecondaryConstructorBody", "RemoveRedundantBackticks",
    "SpellCheckingInspection", "LocalVariableNaming")
/**
 * Every operation runs on the connection that the given database hands to `performSuspending` or
 * `createFlow`; the class itself holds no row state.
 */
public class RecordingRuleDao_Impl(
  __db: RoomDatabase,
) : RecordingRuleDao {
  /**
   * Database handle shared by every method, used for connections, transactions and table
   * invalidation tracking.
   */
  private val __db: RoomDatabase

  /**
   * Pairs the insert adapter with the update adapter; Room's upsert adapter tries the insert first
   * and falls back to the update when the insert hits a key conflict.
   */
  private val __upsertAdapterOfRecordingRuleEntity: EntityUpsertAdapter<RecordingRuleEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfRecordingRuleEntity = EntityUpsertAdapter<RecordingRuleEntity>(object :
        EntityInsertAdapter<RecordingRuleEntity>() {
      // The column order here fixes the bind positions used below: position 1 is `id` and position
      // 13 is `stopLateSec`.
      protected override fun createQuery(): String =
          "INSERT INTO `recording_rules` (`id`,`kind`,`channelId`,`title`,`startEpochSec`,`endEpochSec`,`localTime`,`durationSec`,`days`,`zone`,`createdAtSec`,`startEarlySec`,`stopLateSec`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // The eight nullable fields are bound as SQL NULL when absent. `id`, `kind` and the three
      // `Long` seconds fields are bound directly because they are non-null.
      protected override fun bind(statement: SQLiteStatement, entity: RecordingRuleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        val _tmpChannelId: String? = entity.channelId
        if (_tmpChannelId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpChannelId)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTitle)
        }
        val _tmpStartEpochSec: Long? = entity.startEpochSec
        if (_tmpStartEpochSec == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartEpochSec)
        }
        val _tmpEndEpochSec: Long? = entity.endEpochSec
        if (_tmpEndEpochSec == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpEndEpochSec)
        }
        val _tmpLocalTime: String? = entity.localTime
        if (_tmpLocalTime == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalTime)
        }
        val _tmpDurationSec: Long? = entity.durationSec
        if (_tmpDurationSec == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDurationSec)
        }
        val _tmpDays: String? = entity.days
        if (_tmpDays == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDays)
        }
        val _tmpZone: String? = entity.zone
        if (_tmpZone == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpZone)
        }
        statement.bindLong(11, entity.createdAtSec)
        statement.bindLong(12, entity.startEarlySec)
        statement.bindLong(13, entity.stopLateSec)
      }
    }, object : EntityDeleteOrUpdateAdapter<RecordingRuleEntity>() {
      // Every column is rewritten, including `id` set to its own value, and the row is matched on
      // `id`, so an update replaces all fields of the row whose key equals `entity.id`.
      protected override fun createQuery(): String =
          "UPDATE `recording_rules` SET `id` = ?,`kind` = ?,`channelId` = ?,`title` = ?,`startEpochSec` = ?,`endEpochSec` = ?,`localTime` = ?,`durationSec` = ?,`days` = ?,`zone` = ?,`createdAtSec` = ?,`startEarlySec` = ?,`stopLateSec` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingRuleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        val _tmpChannelId: String? = entity.channelId
        if (_tmpChannelId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpChannelId)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTitle)
        }
        val _tmpStartEpochSec: Long? = entity.startEpochSec
        if (_tmpStartEpochSec == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartEpochSec)
        }
        val _tmpEndEpochSec: Long? = entity.endEpochSec
        if (_tmpEndEpochSec == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpEndEpochSec)
        }
        val _tmpLocalTime: String? = entity.localTime
        if (_tmpLocalTime == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalTime)
        }
        val _tmpDurationSec: Long? = entity.durationSec
        if (_tmpDurationSec == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDurationSec)
        }
        val _tmpDays: String? = entity.days
        if (_tmpDays == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDays)
        }
        val _tmpZone: String? = entity.zone
        if (_tmpZone == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpZone)
        }
        statement.bindLong(11, entity.createdAtSec)
        statement.bindLong(12, entity.startEarlySec)
        statement.bindLong(13, entity.stopLateSec)
        // Position 14 fills the WHERE clause. It repeats position 1, so the row is matched by the
        // same key that it keeps.
        statement.bindText(14, entity.id)
      }
    })
  }

  /**
   * Runs as a write (`isReadOnly = false`) inside a transaction (`inTransaction = true`), so a
   * fallback from insert to update is applied as one unit.
   */
  public override suspend fun upsert(rule: RecordingRuleEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfRecordingRuleEntity.upsert(_connection, rule)
  }

  /**
   * Returns a Flow that runs the query when collected and again whenever `recording_rules` is
   * invalidated. For example, an `upsert` or `delete` causes a fresh, fully re-read list to be
   * emitted.
   */
  public override fun observeAll(): Flow<List<RecordingRuleEntity>> {
    // The tie-break on `id` gives rules with the same `createdAtSec` a stable order across
    // emissions. For example, rows (`b`, 100), (`a`, 100) and (`c`, 50) come back as `c`, `a`,
    // `b`.
    val _sql: String = "SELECT * FROM recording_rules ORDER BY createdAtSec, id"
    return createFlow(__db, false, arrayOf("recording_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query run, before any row is read,
        // because `SELECT *` follows the table's actual layout. A missing column throws here
        // instead of producing wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfLocalTime: Int = getColumnIndexOrThrow(_stmt, "localTime")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfCreatedAtSec: Int = getColumnIndexOrThrow(_stmt, "createdAtSec")
        val _columnIndexOfStartEarlySec: Int = getColumnIndexOrThrow(_stmt, "startEarlySec")
        val _columnIndexOfStopLateSec: Int = getColumnIndexOrThrow(_stmt, "stopLateSec")
        val _result: MutableList<RecordingRuleEntity> = mutableListOf()
        // `step()` returns false once the rows are exhausted, so an empty table yields an empty
        // list rather than an error.
        while (_stmt.step()) {
          val _item: RecordingRuleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpStartEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfStartEpochSec)) {
            _tmpStartEpochSec = null
          } else {
            _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          }
          val _tmpEndEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochSec)) {
            _tmpEndEpochSec = null
          } else {
            _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          }
          val _tmpLocalTime: String?
          if (_stmt.isNull(_columnIndexOfLocalTime)) {
            _tmpLocalTime = null
          } else {
            _tmpLocalTime = _stmt.getText(_columnIndexOfLocalTime)
          }
          val _tmpDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfDurationSec)) {
            _tmpDurationSec = null
          } else {
            _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          }
          val _tmpDays: String?
          if (_stmt.isNull(_columnIndexOfDays)) {
            _tmpDays = null
          } else {
            _tmpDays = _stmt.getText(_columnIndexOfDays)
          }
          val _tmpZone: String?
          if (_stmt.isNull(_columnIndexOfZone)) {
            _tmpZone = null
          } else {
            _tmpZone = _stmt.getText(_columnIndexOfZone)
          }
          val _tmpCreatedAtSec: Long
          _tmpCreatedAtSec = _stmt.getLong(_columnIndexOfCreatedAtSec)
          val _tmpStartEarlySec: Long
          _tmpStartEarlySec = _stmt.getLong(_columnIndexOfStartEarlySec)
          val _tmpStopLateSec: Long
          _tmpStopLateSec = _stmt.getLong(_columnIndexOfStopLateSec)
          // The entity is built positionally. If `RecordingRuleEntity`'s constructor is reordered,
          // same-typed fields, such as the several `String?` or `Long?` ones, would be silently
          // swapped.
          _item =
              RecordingRuleEntity(_tmpId,_tmpKind,_tmpChannelId,_tmpTitle,_tmpStartEpochSec,_tmpEndEpochSec,_tmpLocalTime,_tmpDurationSec,_tmpDays,_tmpZone,_tmpCreatedAtSec,_tmpStartEarlySec,_tmpStopLateSec)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in `finally` releases the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Gives a one-time snapshot with the same ordering and mapping as `observeAll`. It runs
   * read-only (`true`) and outside a transaction (`false`).
   */
  public override suspend fun all(): List<RecordingRuleEntity> {
    val _sql: String = "SELECT * FROM recording_rules ORDER BY createdAtSec, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfLocalTime: Int = getColumnIndexOrThrow(_stmt, "localTime")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfCreatedAtSec: Int = getColumnIndexOrThrow(_stmt, "createdAtSec")
        val _columnIndexOfStartEarlySec: Int = getColumnIndexOrThrow(_stmt, "startEarlySec")
        val _columnIndexOfStopLateSec: Int = getColumnIndexOrThrow(_stmt, "stopLateSec")
        val _result: MutableList<RecordingRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingRuleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpStartEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfStartEpochSec)) {
            _tmpStartEpochSec = null
          } else {
            _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          }
          val _tmpEndEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochSec)) {
            _tmpEndEpochSec = null
          } else {
            _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          }
          val _tmpLocalTime: String?
          if (_stmt.isNull(_columnIndexOfLocalTime)) {
            _tmpLocalTime = null
          } else {
            _tmpLocalTime = _stmt.getText(_columnIndexOfLocalTime)
          }
          val _tmpDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfDurationSec)) {
            _tmpDurationSec = null
          } else {
            _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          }
          val _tmpDays: String?
          if (_stmt.isNull(_columnIndexOfDays)) {
            _tmpDays = null
          } else {
            _tmpDays = _stmt.getText(_columnIndexOfDays)
          }
          val _tmpZone: String?
          if (_stmt.isNull(_columnIndexOfZone)) {
            _tmpZone = null
          } else {
            _tmpZone = _stmt.getText(_columnIndexOfZone)
          }
          val _tmpCreatedAtSec: Long
          _tmpCreatedAtSec = _stmt.getLong(_columnIndexOfCreatedAtSec)
          val _tmpStartEarlySec: Long
          _tmpStartEarlySec = _stmt.getLong(_columnIndexOfStartEarlySec)
          val _tmpStopLateSec: Long
          _tmpStopLateSec = _stmt.getLong(_columnIndexOfStopLateSec)
          _item =
              RecordingRuleEntity(_tmpId,_tmpKind,_tmpChannelId,_tmpTitle,_tmpStartEpochSec,_tmpEndEpochSec,_tmpLocalTime,_tmpDurationSec,_tmpDays,_tmpZone,_tmpCreatedAtSec,_tmpStartEarlySec,_tmpStopLateSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction, like `upsert`.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM recording_rules WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Positions start at 1, and `id` fills the single `?`.
      _stmt.bindText(_argIndex, id)
      // One `step()` executes the DELETE, and its row result is ignored. An `id` that matches no
      // row removes nothing and raises no error, and the caller is not told how many rows were
      // deleted.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a `String` or `Long` through the
     * statement's own text and long accessors, with no type converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
