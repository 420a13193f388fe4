/*
 * Implements RecordingDao over Room's SQLite connection API and maps the twelve columns of the
 * recordings table to and from RecordingEntity. Writes run through performSuspending inside a
 * write transaction. They use either the two adapters built in the constructor (insert-if-absent
 * and insert-or-update) or hand-bound UPDATE and DELETE statements. One-shot reads use read-only
 * connections, while the observe methods wrap their queries in createFlow keyed on the recordings
 * table, so any write that changes rows there makes them re-query and emit a fresh result. Each
 * statement is prepared, bound, stepped and closed inside a single lambda, so no SQLiteStatement
 * outlives the connection that created it.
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

@Suppress("ANNOTATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class RecordingDao_Impl(
  __db: RoomDatabase,
) : RecordingDao {
  /**
   * Database whose connections every method borrows through performSuspending or createFlow; it
   * also tracks table invalidation, which drives the observe flows.
   */
  private val db: RoomDatabase

  /**
   * Used only by insertIfAbsent; its statement leaves an existing row with a conflicting key
   * untouched.
   */
  private val insertAdapterOfRecordingEntity: EntityInsertAdapter<RecordingEntity>

  /**
   * Pairs a plain INSERT with a full-row UPDATE keyed on id; used only by upsert.
   */
  private val upsertAdapterOfRecordingEntity: EntityUpsertAdapter<RecordingEntity>

  init {
    this.db = __db
    // The OR IGNORE clause turns a conflicting insert into a silent no-op, so a recording already
    // stored keeps all its fields, including status, path and size, instead of being overwritten
    // by the incoming entity.
    this.insertAdapterOfRecordingEntity = object : EntityInsertAdapter<RecordingEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `recordings` (`id`,`channelId`,`channelName`,`title`,`startEpochSec`,`endEpochSec`,`status`,`filePath`,`sizeBytes`,`ruleIds`,`error`,`deletedAtSec`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in the query. The three nullable
      // fields (filePath, error, deletedAtSec) bind SQL NULL explicitly, and the others are bound
      // directly. Adding a column means changing the query text and all three binders together,
      // keeping the positions aligned.
      protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.channelId)
        statement.bindText(3, entity.channelName)
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.startEpochSec)
        statement.bindLong(6, entity.endEpochSec)
        statement.bindText(7, entity.status)
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFilePath)
        }
        statement.bindLong(9, entity.sizeBytes)
        statement.bindText(10, entity.ruleIds)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpError)
        }
        val _tmpDeletedAtSec: Long? = entity.deletedAtSec
        if (_tmpDeletedAtSec == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDeletedAtSec)
        }
      }
    }
    // The upsert adapter first runs the plain INSERT below. When SQLite rejects it with a
    // uniqueness conflict, it runs the UPDATE instead, so in both cases the stored row ends up
    // equal to the entity passed in.
    this.upsertAdapterOfRecordingEntity = EntityUpsertAdapter<RecordingEntity>(object :
        EntityInsertAdapter<RecordingEntity>() {
      // This INSERT has no OR IGNORE, so a duplicate key raises the constraint error that the
      // upsert adapter needs in order to switch to the update path.
      protected override fun createQuery(): String = "INSERT INTO `recordings` (`id`,`channelId`,`channelName`,`title`,`startEpochSec`,`endEpochSec`,`status`,`filePath`,`sizeBytes`,`ruleIds`,`error`,`deletedAtSec`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.channelId)
        statement.bindText(3, entity.channelName)
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.startEpochSec)
        statement.bindLong(6, entity.endEpochSec)
        statement.bindText(7, entity.status)
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFilePath)
        }
        statement.bindLong(9, entity.sizeBytes)
        statement.bindText(10, entity.ruleIds)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpError)
        }
        val _tmpDeletedAtSec: Long? = entity.deletedAtSec
        if (_tmpDeletedAtSec == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDeletedAtSec)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<RecordingEntity>() {
      // Every column, id included, is rewritten, and the WHERE clause matches on that same id, so
      // a row's key never changes through this path.
      protected override fun createQuery(): String = "UPDATE `recordings` SET `id` = ?,`channelId` = ?,`channelName` = ?,`title` = ?,`startEpochSec` = ?,`endEpochSec` = ?,`status` = ?,`filePath` = ?,`sizeBytes` = ?,`ruleIds` = ?,`error` = ?,`deletedAtSec` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.channelId)
        statement.bindText(3, entity.channelName)
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.startEpochSec)
        statement.bindLong(6, entity.endEpochSec)
        statement.bindText(7, entity.status)
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFilePath)
        }
        statement.bindLong(9, entity.sizeBytes)
        statement.bindText(10, entity.ruleIds)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpError)
        }
        val _tmpDeletedAtSec: Long? = entity.deletedAtSec
        if (_tmpDeletedAtSec == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDeletedAtSec)
        }
        // Position 13 is the WHERE id placeholder; it reuses entity.id, the value already bound to
        // position 1.
        statement.bindText(13, entity.id)
      }
    })
  }

  /**
   * Runs in a write transaction: the flags mean not read-only and inside a transaction. The result
   * is the rowid of the newly inserted row; when OR IGNORE skipped the insert, Room reports -1,
   * which lets callers tell whether the recording was new.
   */
  public override suspend fun insertIfAbsent(recording: RecordingEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfRecordingEntity.insertAndReturnId(_connection, recording)
  }

  /**
   * Replaces the stored row wholesale, including deletedAtSec and error, so an entity with null
   * fields clears those columns in the database. The setStatus, setSize and setDeleted methods
   * below change single columns instead.
   */
  public override suspend fun upsert(recording: RecordingEntity): Unit = performSuspending(db, false, true) { _connection ->
    upsertAdapterOfRecordingEntity.upsert(_connection, recording)
  }

  /**
   * Emits the full list, newest start first, and emits again after each change to recordings.
   * Trashed rows are included because the query has no deletedAtSec filter.
   */
  public override fun observeAll(): Flow<List<RecordingEntity>> {
    val _sql: String = "SELECT * FROM recordings ORDER BY startEpochSec DESC"
    // False means the query runs without a transaction. The array names the tables whose
    // invalidation makes the flow re-run this lambda and emit a new list.
    return createFlow(db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved once per query from the result columns that SELECT * returns. A
        // column missing from the table throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfRuleIds: Int = getColumnIndexOrThrow(_stmt, "ruleIds")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAtSec: Int = getColumnIndexOrThrow(_stmt, "deletedAtSec")
        // Stays empty when no row matches, so the flow emits an empty list rather than nothing.
        val _result: MutableList<RecordingEntity> = mutableListOf()
        // step returns true while another row is available; each pass reads the current row into a
        // new entity.
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Nullable columns are tested with isNull first so that a SQL NULL becomes Kotlin null;
          // non-null columns are read directly.
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpRuleIds: String
          _tmpRuleIds = _stmt.getText(_columnIndexOfRuleIds)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAtSec: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtSec)) {
            _tmpDeletedAtSec = null
          } else {
            _tmpDeletedAtSec = _stmt.getLong(_columnIndexOfDeletedAtSec)
          }
          // Constructor arguments are positional and must match RecordingEntity's parameter order.
          _item = RecordingEntity(_tmpId,_tmpChannelId,_tmpChannelName,_tmpTitle,_tmpStartEpochSec,_tmpEndEpochSec,_tmpStatus,_tmpFilePath,_tmpSizeBytes,_tmpRuleIds,_tmpError,_tmpDeletedAtSec)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the same rows as observeAll, but read once and ordered by start ascending, oldest
   * first; trashed rows are included.
   */
  public override suspend fun all(): List<RecordingEntity> {
    val _sql: String = "SELECT * FROM recordings ORDER BY startEpochSec"
    // The flags true and false mean a read-only connection and no transaction, since the query
    // only reads.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfRuleIds: Int = getColumnIndexOrThrow(_stmt, "ruleIds")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAtSec: Int = getColumnIndexOrThrow(_stmt, "deletedAtSec")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpRuleIds: String
          _tmpRuleIds = _stmt.getText(_columnIndexOfRuleIds)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAtSec: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtSec)) {
            _tmpDeletedAtSec = null
          } else {
            _tmpDeletedAtSec = _stmt.getLong(_columnIndexOfDeletedAtSec)
          }
          _item = RecordingEntity(_tmpId,_tmpChannelId,_tmpChannelName,_tmpTitle,_tmpStartEpochSec,_tmpEndEpochSec,_tmpStatus,_tmpFilePath,_tmpSizeBytes,_tmpRuleIds,_tmpError,_tmpDeletedAtSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one recording by id and returns null when no row matches.
   */
  public override suspend fun get(id: String): RecordingEntity? {
    val _sql: String = "SELECT * FROM recordings WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The query has a single placeholder, so the index stays at 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfRuleIds: Int = getColumnIndexOrThrow(_stmt, "ruleIds")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAtSec: Int = getColumnIndexOrThrow(_stmt, "deletedAtSec")
        val _result: RecordingEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpRuleIds: String
          _tmpRuleIds = _stmt.getText(_columnIndexOfRuleIds)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAtSec: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtSec)) {
            _tmpDeletedAtSec = null
          } else {
            _tmpDeletedAtSec = _stmt.getLong(_columnIndexOfDeletedAtSec)
          }
          _result = RecordingEntity(_tmpId,_tmpChannelId,_tmpChannelName,_tmpTitle,_tmpStartEpochSec,_tmpEndEpochSec,_tmpStatus,_tmpFilePath,_tmpSizeBytes,_tmpRuleIds,_tmpError,_tmpDeletedAtSec)
        } else {
          // No row exists for the id, for example after delete removed it.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits only rows that carry a deletedAtSec value, most recently trashed first. setDeleted with
   * a non-null time adds a row to this list, and with null removes it.
   */
  public override fun observeTrashed(): Flow<List<RecordingEntity>> {
    // IS NOT NULL selects only soft-deleted rows; the descending sort puts a deletedAtSec of 500
    // before one of 300.
    val _sql: String = "SELECT * FROM recordings WHERE deletedAtSec IS NOT NULL ORDER BY deletedAtSec DESC"
    return createFlow(db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfRuleIds: Int = getColumnIndexOrThrow(_stmt, "ruleIds")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAtSec: Int = getColumnIndexOrThrow(_stmt, "deletedAtSec")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpRuleIds: String
          _tmpRuleIds = _stmt.getText(_columnIndexOfRuleIds)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAtSec: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtSec)) {
            _tmpDeletedAtSec = null
          } else {
            _tmpDeletedAtSec = _stmt.getLong(_columnIndexOfDeletedAtSec)
          }
          _item = RecordingEntity(_tmpId,_tmpChannelId,_tmpChannelName,_tmpTitle,_tmpStartEpochSec,_tmpEndEpochSec,_tmpStatus,_tmpFilePath,_tmpSizeBytes,_tmpRuleIds,_tmpError,_tmpDeletedAtSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of trashed rows. The query has no ORDER BY, so SQLite fixes no row order and
   * callers must sort if they need one.
   */
  public override suspend fun trashed(): List<RecordingEntity> {
    val _sql: String = "SELECT * FROM recordings WHERE deletedAtSec IS NOT NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfRuleIds: Int = getColumnIndexOrThrow(_stmt, "ruleIds")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAtSec: Int = getColumnIndexOrThrow(_stmt, "deletedAtSec")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpRuleIds: String
          _tmpRuleIds = _stmt.getText(_columnIndexOfRuleIds)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAtSec: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtSec)) {
            _tmpDeletedAtSec = null
          } else {
            _tmpDeletedAtSec = _stmt.getLong(_columnIndexOfDeletedAtSec)
          }
          _item = RecordingEntity(_tmpId,_tmpChannelId,_tmpChannelName,_tmpTitle,_tmpStartEpochSec,_tmpEndEpochSec,_tmpStatus,_tmpFilePath,_tmpSizeBytes,_tmpRuleIds,_tmpError,_tmpDeletedAtSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the total sizeBytes of rows whose status is Done or Recording and recomputes it on each
   * change to recordings. Soft-deleted rows still count while their status matches.
   */
  public override fun observeUsedBytes(): Flow<Long> {
    // With rows Done 100, Recording 40 and Failed 25, the sum is 140. With no matching rows SUM
    // yields NULL, and COALESCE turns it into 0.
    val _sql: String = "SELECT COALESCE(SUM(sizeBytes), 0) FROM recordings WHERE status IN ('Done', 'Recording')"
    return createFlow(db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // An aggregate query without GROUP BY yields exactly one row, so column 0 holds the sum;
        // the else branch falls back to 0.
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status and error together in one statement, whatever the current status is, unlike
   * setStarted. An unknown id changes nothing and raises no error.
   */
  public override suspend fun setStatus(
    id: String,
    status: String,
    error: String?,
  ): Unit {
    val _sql: String = "UPDATE recordings SET status = ?, error = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // A null error binds SQL NULL, clearing any earlier message; a string replaces it.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // A single step runs the UPDATE; the statement returns no rows, so there is nothing to
        // read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the status and the non-null output path in one statement, so a reader never sees the
   * new status paired with the old path. Only a recording that is still scheduled is promoted.
   */
  public override suspend fun setStarted(
    id: String,
    status: String,
    filePath: String,
  ): Unit {
    // error = NULL wipes any message left by an earlier failure. If the id is unknown or the
    // status is no longer Scheduled, the UPDATE matches no row and neither status nor filePath
    // changes. The call still returns normally, so callers cannot learn from it whether the
    // promotion happened.
    val _sql: String = "UPDATE recordings SET status = ?, filePath = ?, error = NULL WHERE id = ? AND status = 'Scheduled'"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, filePath)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites sizeBytes only. When the id matches a row, the change invalidates recordings, so
   * observeUsedBytes emits a new total, which includes this size if the row's status is Done or
   * Recording.
   */
  public override suspend fun setSize(id: String, sizeBytes: Long): Unit {
    val _sql: String = "UPDATE recordings SET sizeBytes = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row outright, unlike setDeleted, which only marks it; afterwards get returns null
   * for the id and no flow lists it.
   */
  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM recordings WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A non-null at marks the row as trashed with that value, and null clears the mark and restores
   * the row; other columns stay as they are.
   */
  public override suspend fun setDeleted(id: String, at: Long?): Unit {
    val _sql: String = "UPDATE recordings SET deletedAtSec = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The nullable argument needs bindNull, because bindLong takes only a non-null Long.
        if (at == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, at)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no type converters, since every column maps to a String or Long that SQLite stores
     * directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
