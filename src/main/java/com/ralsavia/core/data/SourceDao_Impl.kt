/*
 * Stores and reads the rows of the sources table in a Room database, and clears the tables tied to
 * a source. Writes go through one upsert adapter that pairs an INSERT with an UPDATE keyed on id.
 * Reads map each result row, column by column, into a SourceEntity. Reads run through
 * performSuspending as read-only and outside a transaction, while writes run writable and inside a
 * transaction. The two observe methods return Flows that re-run their query whenever their named
 * table changes. Several delete methods reach their rows through a subquery on channels, so they
 * only work while channels still holds the source's rows.
 */
package com.ralsavia.core.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The LocalVariableName suppression covers the underscore-prefixed local names used by every query
 * method below.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SourceDao_Impl(
  private val __db: RoomDatabase,
) : SourceDao {
  /**
   * Built once per DAO and reused for every upsert call. Room's EntityUpsertAdapter runs the
   * insert first and, if it fails on a primary-key or unique constraint, runs the update with the
   * same entity instead, so a second upsert of an id replaces that row's columns rather than
   * adding another row.
   */
  private val upsertAdapterOfSourceEntity: EntityUpsertAdapter<SourceEntity> =
      EntityUpsertAdapter<SourceEntity>(object : EntityInsertAdapter<SourceEntity>() {
    // Sixteen placeholders, one per column in the listed order; bind must set indexes 1 through 16
    // in exactly this order or values land in the wrong columns.
    protected override fun createQuery(): String =
        "INSERT INTO `sources` (`id`,`kind`,`name`,`serverUrl`,`username`,`epgUrls`,`serverTimezone`,`position`,`lastSyncEpochSec`,`lastAttemptEpochSec`,`lastGuideOkEpochSec`,`lastError`,`consecutiveFailures`,`timeShiftHours`,`catchupOffsetHours`,`catchupType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Non-null String fields go through bindText and Int fields are widened to Long for bindLong;
    // each nullable field is checked first and bound as SQL NULL when absent, so a source with no
    // username stores NULL in column 5.
    protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.kind)
      statement.bindText(3, entity.name)
      statement.bindText(4, entity.serverUrl)
      val _tmpUsername: String? = entity.username
      if (_tmpUsername == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpUsername)
      }
      statement.bindText(6, entity.epgUrls)
      val _tmpServerTimezone: String? = entity.serverTimezone
      if (_tmpServerTimezone == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpServerTimezone)
      }
      // position, consecutiveFailures, timeShiftHours and catchupOffsetHours are Int fields;
      // toLong keeps their value unchanged because every Int fits in a Long.
      statement.bindLong(8, entity.position.toLong())
      val _tmpLastSyncEpochSec: Long? = entity.lastSyncEpochSec
      if (_tmpLastSyncEpochSec == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpLastSyncEpochSec)
      }
      val _tmpLastAttemptEpochSec: Long? = entity.lastAttemptEpochSec
      if (_tmpLastAttemptEpochSec == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpLastAttemptEpochSec)
      }
      val _tmpLastGuideOkEpochSec: Long? = entity.lastGuideOkEpochSec
      if (_tmpLastGuideOkEpochSec == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpLastGuideOkEpochSec)
      }
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpLastError)
      }
      statement.bindLong(13, entity.consecutiveFailures.toLong())
      statement.bindLong(14, entity.timeShiftHours.toLong())
      statement.bindLong(15, entity.catchupOffsetHours.toLong())
      statement.bindText(16, entity.catchupType)
    }
  }, object : EntityDeleteOrUpdateAdapter<SourceEntity>() {
    // Rewrites all sixteen columns, including id itself, for the row whose current id matches
    // placeholder 17; the upsert adapter reaches it only after its insert hits a conflict.
    protected override fun createQuery(): String =
        "UPDATE `sources` SET `id` = ?,`kind` = ?,`name` = ?,`serverUrl` = ?,`username` = ?,`epgUrls` = ?,`serverTimezone` = ?,`position` = ?,`lastSyncEpochSec` = ?,`lastAttemptEpochSec` = ?,`lastGuideOkEpochSec` = ?,`lastError` = ?,`consecutiveFailures` = ?,`timeShiftHours` = ?,`catchupOffsetHours` = ?,`catchupType` = ? WHERE `id` = ?"

    // Binds the same sixteen values as the insert in the same order, then repeats the id at index
    // 17 for the WHERE clause.
    protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.kind)
      statement.bindText(3, entity.name)
      statement.bindText(4, entity.serverUrl)
      val _tmpUsername: String? = entity.username
      if (_tmpUsername == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpUsername)
      }
      statement.bindText(6, entity.epgUrls)
      val _tmpServerTimezone: String? = entity.serverTimezone
      if (_tmpServerTimezone == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpServerTimezone)
      }
      statement.bindLong(8, entity.position.toLong())
      val _tmpLastSyncEpochSec: Long? = entity.lastSyncEpochSec
      if (_tmpLastSyncEpochSec == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpLastSyncEpochSec)
      }
      val _tmpLastAttemptEpochSec: Long? = entity.lastAttemptEpochSec
      if (_tmpLastAttemptEpochSec == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpLastAttemptEpochSec)
      }
      val _tmpLastGuideOkEpochSec: Long? = entity.lastGuideOkEpochSec
      if (_tmpLastGuideOkEpochSec == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpLastGuideOkEpochSec)
      }
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpLastError)
      }
      statement.bindLong(13, entity.consecutiveFailures.toLong())
      statement.bindLong(14, entity.timeShiftHours.toLong())
      statement.bindLong(15, entity.catchupOffsetHours.toLong())
      statement.bindText(16, entity.catchupType)
      // The WHERE id and the SET id come from the same entity, so an update through this adapter
      // never changes a row's key.
      statement.bindText(17, entity.id)
    }
  })

  /**
   * Runs the interface's own body of purge, reached through super, inside one transaction, so
   * every statement it issues commits together; if one throws, all tables are left as they were
   * before the call.
   */
  public override suspend fun purge(sourceId: String) {
    return performInTransactionSuspending(__db) {
      super@SourceDao_Impl.purge(sourceId)
    }
  }

  /**
   * The arguments false, true make the call writable and transactional, so the adapter's insert
   * and its fallback update run as one atomic step.
   */
  public override suspend fun upsert(source: SourceEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    upsertAdapterOfSourceEntity.upsert(_connection, source)
  }

  /**
   * Returns every source ordered by position as a Flow that re-runs the query each time the
   * sources table is invalidated by a write. Writes to channels or other tables do not trigger a
   * new emission here.
   */
  public override fun observeAll(): Flow<List<SourceEntity>> {
    // ORDER BY position puts no defined order on rows that share a position value; nextPosition
    // hands out one past the current maximum for new rows.
    val _sql: String = "SELECT * FROM sources ORDER BY position"
    // The false argument means each re-run is not wrapped in a transaction; the array names the
    // only table whose changes re-trigger the query.
    return createFlow(__db, false, arrayOf("sources")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before stepping. getColumnIndexOrThrow
        // fails the query if the table lacks any listed column, so a schema mismatch surfaces here
        // instead of as misplaced data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEpgUrls: Int = getColumnIndexOrThrow(_stmt, "epgUrls")
        val _columnIndexOfServerTimezone: Int = getColumnIndexOrThrow(_stmt, "serverTimezone")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastSyncEpochSec: Int = getColumnIndexOrThrow(_stmt, "lastSyncEpochSec")
        val _columnIndexOfLastAttemptEpochSec: Int = getColumnIndexOrThrow(_stmt,
            "lastAttemptEpochSec")
        val _columnIndexOfLastGuideOkEpochSec: Int = getColumnIndexOrThrow(_stmt,
            "lastGuideOkEpochSec")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConsecutiveFailures: Int = getColumnIndexOrThrow(_stmt,
            "consecutiveFailures")
        val _columnIndexOfTimeShiftHours: Int = getColumnIndexOrThrow(_stmt, "timeShiftHours")
        val _columnIndexOfCatchupOffsetHours: Int = getColumnIndexOrThrow(_stmt,
            "catchupOffsetHours")
        val _columnIndexOfCatchupType: Int = getColumnIndexOrThrow(_stmt, "catchupType")
        // An empty table yields an empty list, not null.
        val _result: MutableList<SourceEntity> = mutableListOf()
        // step advances one row per pass and returns false after the last row, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: SourceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpServerUrl: String
          _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          // Nullable columns are tested with isNull before reading; otherwise a NULL
          // lastSyncEpochSec read through getLong would come back as 0 rather than null.
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEpgUrls: String
          _tmpEpgUrls = _stmt.getText(_columnIndexOfEpgUrls)
          val _tmpServerTimezone: String?
          if (_stmt.isNull(_columnIndexOfServerTimezone)) {
            _tmpServerTimezone = null
          } else {
            _tmpServerTimezone = _stmt.getText(_columnIndexOfServerTimezone)
          }
          val _tmpPosition: Int
          // Stored as INTEGER and read through getLong, then narrowed with toInt to match the Int
          // field.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLastSyncEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncEpochSec)) {
            _tmpLastSyncEpochSec = null
          } else {
            _tmpLastSyncEpochSec = _stmt.getLong(_columnIndexOfLastSyncEpochSec)
          }
          val _tmpLastAttemptEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptEpochSec)) {
            _tmpLastAttemptEpochSec = null
          } else {
            _tmpLastAttemptEpochSec = _stmt.getLong(_columnIndexOfLastAttemptEpochSec)
          }
          val _tmpLastGuideOkEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastGuideOkEpochSec)) {
            _tmpLastGuideOkEpochSec = null
          } else {
            _tmpLastGuideOkEpochSec = _stmt.getLong(_columnIndexOfLastGuideOkEpochSec)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpConsecutiveFailures: Int
          _tmpConsecutiveFailures = _stmt.getLong(_columnIndexOfConsecutiveFailures).toInt()
          val _tmpTimeShiftHours: Int
          _tmpTimeShiftHours = _stmt.getLong(_columnIndexOfTimeShiftHours).toInt()
          val _tmpCatchupOffsetHours: Int
          _tmpCatchupOffsetHours = _stmt.getLong(_columnIndexOfCatchupOffsetHours).toInt()
          val _tmpCatchupType: String
          _tmpCatchupType = _stmt.getText(_columnIndexOfCatchupType)
          // Arguments are positional and must follow SourceEntity's constructor order, which here
          // matches the column order used by the insert.
          _item =
              SourceEntity(_tmpId,_tmpKind,_tmpName,_tmpServerUrl,_tmpUsername,_tmpEpgUrls,_tmpServerTimezone,_tmpPosition,_tmpLastSyncEpochSec,_tmpLastAttemptEpochSec,_tmpLastGuideOkEpochSec,_tmpLastError,_tmpConsecutiveFailures,_tmpTimeShiftHours,_tmpCatchupOffsetHours,_tmpCatchupType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observeAll, but a one-shot call that returns the list as it stands
   * at the moment of the call instead of a Flow.
   */
  public override suspend fun all(): List<SourceEntity> {
    val _sql: String = "SELECT * FROM sources ORDER BY position"
    // The arguments true, false mark the call read-only and outside a transaction; every read
    // method in this class uses that pair.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEpgUrls: Int = getColumnIndexOrThrow(_stmt, "epgUrls")
        val _columnIndexOfServerTimezone: Int = getColumnIndexOrThrow(_stmt, "serverTimezone")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastSyncEpochSec: Int = getColumnIndexOrThrow(_stmt, "lastSyncEpochSec")
        val _columnIndexOfLastAttemptEpochSec: Int = getColumnIndexOrThrow(_stmt,
            "lastAttemptEpochSec")
        val _columnIndexOfLastGuideOkEpochSec: Int = getColumnIndexOrThrow(_stmt,
            "lastGuideOkEpochSec")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConsecutiveFailures: Int = getColumnIndexOrThrow(_stmt,
            "consecutiveFailures")
        val _columnIndexOfTimeShiftHours: Int = getColumnIndexOrThrow(_stmt, "timeShiftHours")
        val _columnIndexOfCatchupOffsetHours: Int = getColumnIndexOrThrow(_stmt,
            "catchupOffsetHours")
        val _columnIndexOfCatchupType: Int = getColumnIndexOrThrow(_stmt, "catchupType")
        val _result: MutableList<SourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpServerUrl: String
          _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEpgUrls: String
          _tmpEpgUrls = _stmt.getText(_columnIndexOfEpgUrls)
          val _tmpServerTimezone: String?
          if (_stmt.isNull(_columnIndexOfServerTimezone)) {
            _tmpServerTimezone = null
          } else {
            _tmpServerTimezone = _stmt.getText(_columnIndexOfServerTimezone)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLastSyncEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncEpochSec)) {
            _tmpLastSyncEpochSec = null
          } else {
            _tmpLastSyncEpochSec = _stmt.getLong(_columnIndexOfLastSyncEpochSec)
          }
          val _tmpLastAttemptEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptEpochSec)) {
            _tmpLastAttemptEpochSec = null
          } else {
            _tmpLastAttemptEpochSec = _stmt.getLong(_columnIndexOfLastAttemptEpochSec)
          }
          val _tmpLastGuideOkEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastGuideOkEpochSec)) {
            _tmpLastGuideOkEpochSec = null
          } else {
            _tmpLastGuideOkEpochSec = _stmt.getLong(_columnIndexOfLastGuideOkEpochSec)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpConsecutiveFailures: Int
          _tmpConsecutiveFailures = _stmt.getLong(_columnIndexOfConsecutiveFailures).toInt()
          val _tmpTimeShiftHours: Int
          _tmpTimeShiftHours = _stmt.getLong(_columnIndexOfTimeShiftHours).toInt()
          val _tmpCatchupOffsetHours: Int
          _tmpCatchupOffsetHours = _stmt.getLong(_columnIndexOfCatchupOffsetHours).toInt()
          val _tmpCatchupType: String
          _tmpCatchupType = _stmt.getText(_columnIndexOfCatchupType)
          _item =
              SourceEntity(_tmpId,_tmpKind,_tmpName,_tmpServerUrl,_tmpUsername,_tmpEpgUrls,_tmpServerTimezone,_tmpPosition,_tmpLastSyncEpochSec,_tmpLastAttemptEpochSec,_tmpLastGuideOkEpochSec,_tmpLastError,_tmpConsecutiveFailures,_tmpTimeShiftHours,_tmpCatchupOffsetHours,_tmpCatchupType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one source by id and maps it with the same column handling as all.
   */
  public override suspend fun get(id: String): SourceEntity? {
    val _sql: String = "SELECT * FROM sources WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Index 1 is the query's only placeholder; the id is bound as text, not spliced into the
        // SQL string.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEpgUrls: Int = getColumnIndexOrThrow(_stmt, "epgUrls")
        val _columnIndexOfServerTimezone: Int = getColumnIndexOrThrow(_stmt, "serverTimezone")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastSyncEpochSec: Int = getColumnIndexOrThrow(_stmt, "lastSyncEpochSec")
        val _columnIndexOfLastAttemptEpochSec: Int = getColumnIndexOrThrow(_stmt,
            "lastAttemptEpochSec")
        val _columnIndexOfLastGuideOkEpochSec: Int = getColumnIndexOrThrow(_stmt,
            "lastGuideOkEpochSec")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConsecutiveFailures: Int = getColumnIndexOrThrow(_stmt,
            "consecutiveFailures")
        val _columnIndexOfTimeShiftHours: Int = getColumnIndexOrThrow(_stmt, "timeShiftHours")
        val _columnIndexOfCatchupOffsetHours: Int = getColumnIndexOrThrow(_stmt,
            "catchupOffsetHours")
        val _columnIndexOfCatchupType: Int = getColumnIndexOrThrow(_stmt, "catchupType")
        // Only the first row is read: no matching row gives null, and any rows beyond the first
        // are ignored.
        val _result: SourceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpServerUrl: String
          _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEpgUrls: String
          _tmpEpgUrls = _stmt.getText(_columnIndexOfEpgUrls)
          val _tmpServerTimezone: String?
          if (_stmt.isNull(_columnIndexOfServerTimezone)) {
            _tmpServerTimezone = null
          } else {
            _tmpServerTimezone = _stmt.getText(_columnIndexOfServerTimezone)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLastSyncEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncEpochSec)) {
            _tmpLastSyncEpochSec = null
          } else {
            _tmpLastSyncEpochSec = _stmt.getLong(_columnIndexOfLastSyncEpochSec)
          }
          val _tmpLastAttemptEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptEpochSec)) {
            _tmpLastAttemptEpochSec = null
          } else {
            _tmpLastAttemptEpochSec = _stmt.getLong(_columnIndexOfLastAttemptEpochSec)
          }
          val _tmpLastGuideOkEpochSec: Long?
          if (_stmt.isNull(_columnIndexOfLastGuideOkEpochSec)) {
            _tmpLastGuideOkEpochSec = null
          } else {
            _tmpLastGuideOkEpochSec = _stmt.getLong(_columnIndexOfLastGuideOkEpochSec)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpConsecutiveFailures: Int
          _tmpConsecutiveFailures = _stmt.getLong(_columnIndexOfConsecutiveFailures).toInt()
          val _tmpTimeShiftHours: Int
          _tmpTimeShiftHours = _stmt.getLong(_columnIndexOfTimeShiftHours).toInt()
          val _tmpCatchupOffsetHours: Int
          _tmpCatchupOffsetHours = _stmt.getLong(_columnIndexOfCatchupOffsetHours).toInt()
          val _tmpCatchupType: String
          _tmpCatchupType = _stmt.getText(_columnIndexOfCatchupType)
          _result =
              SourceEntity(_tmpId,_tmpKind,_tmpName,_tmpServerUrl,_tmpUsername,_tmpEpgUrls,_tmpServerTimezone,_tmpPosition,_tmpLastSyncEpochSec,_tmpLastAttemptEpochSec,_tmpLastGuideOkEpochSec,_tmpLastError,_tmpConsecutiveFailures,_tmpTimeShiftHours,_tmpCatchupOffsetHours,_tmpCatchupType)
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
   * Emits the number of channel rows per sourceId. Sources with no channels produce no entry,
   * because GROUP BY only yields groups that exist; channel rows with sourceId a, a, b give (a, 2)
   * and (b, 1).
   */
  public override fun observeChannelCounts(): Flow<List<SourceChannelCount>> {
    val _sql: String = "SELECT sourceId, COUNT(*) AS count FROM channels GROUP BY sourceId"
    // Watches channels, not sources, so adding or renaming a source with no channel changes emits
    // nothing new here.
    return createFlow(__db, false, arrayOf("channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are fixed rather than looked up by name because the SELECT lists exactly
        // sourceId, then count.
        val _columnIndexOfSourceId: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<SourceChannelCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceChannelCount
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = SourceChannelCount(_tmpSourceId,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the channel rows of one source with a one-shot read.
   */
  public override suspend fun channelCount(sourceId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM channels WHERE sourceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        val _result: Int
        // COUNT(*) without GROUP BY always returns one row, so a source with no channels gets 0
        // from the query itself; the else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives the position for a new source, one past the current highest.
   */
  public override suspend fun nextPosition(): Int {
    // COALESCE turns the NULL that MAX returns on an empty table into -1, so the first source gets
    // 0; with positions 0, 1 and 4 present the result is 5, and the gap at 2 and 3 stays.
    val _sql: String = "SELECT COALESCE(MAX(position), -1) + 1 FROM sources"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the sources row; channels and the other tables tied to this source keep their
   * rows unless the matching delete methods below are also called.
   */
  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM sources WHERE id = ?"
    // The arguments false, true give each delete its own write transaction; called outside purge,
    // a sequence of these deletes can stop part way with only some tables cleared.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // step executes the DELETE and returns no row; an id that matches nothing deletes nothing
        // and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The airings, channel_groups, epg_overrides, coverage, favorites and recents deletes find their
   * rows through a subquery on channels, so they must run before this one; once the channels are
   * gone that subquery is empty and those rows stay behind.
   */
  public override suspend fun deleteChannelsOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM channels WHERE sourceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes airings whose channelId belongs to any channel of the source, with the channel list
   * resolved from the channels table when the statement runs.
   */
  public override suspend fun deleteAiringsOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM airings WHERE channelId IN (SELECT id FROM channels WHERE sourceId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same channel-subquery pattern as deleteAiringsOf, applied to channel_groups.
   */
  public override suspend fun deleteGroupsOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM channel_groups WHERE channelId IN (SELECT id FROM channels WHERE sourceId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same channel-subquery pattern, applied to epg_overrides; it clears nothing if the source's
   * channels are already deleted.
   */
  public override suspend fun deleteOverridesOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM epg_overrides WHERE channelId IN (SELECT id FROM channels WHERE sourceId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same channel-subquery pattern, applied to coverage.
   */
  public override suspend fun deleteCoverageOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM coverage WHERE channelId IN (SELECT id FROM channels WHERE sourceId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same channel-subquery pattern, applied to favorites; favorites of channels from other sources
   * are untouched because the subquery is filtered by sourceId.
   */
  public override suspend fun deleteFavoritesOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM favorites WHERE channelId IN (SELECT id FROM channels WHERE sourceId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same channel-subquery pattern, applied to recents.
   */
  public override suspend fun deleteRecentsOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM recents WHERE channelId IN (SELECT id FROM channels WHERE sourceId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters xmltv_channels by sourceId directly, so unlike the channel-subquery deletes its result
   * does not depend on whether deleteChannelsOf has already run.
   */
  public override suspend fun deleteXmltvChannelsOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM xmltv_channels WHERE sourceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * rules also carries sourceId itself, so it can be cleared in any order relative to the channel
   * deletes.
   */
  public override suspend fun deleteRulesOf(sourceId: String): Unit {
    val _sql: String = "DELETE FROM rules WHERE sourceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every SourceEntity field is bound and read directly as text or a
     * long, with no type conversion needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
