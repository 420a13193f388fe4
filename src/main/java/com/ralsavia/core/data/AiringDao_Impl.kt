/*
 * Implements AiringDao over a Room database with two tables: airings, which holds channel
 * programme slots bounded by start and end epoch seconds, and coverage, which holds one row per
 * channelId. Writes use adapters built once in init and reused by every call. Airings are written
 * with INSERT OR REPLACE, and coverage rows are upserted by an insert that falls back to an update
 * keyed on channelId. Reads either run once inside performSuspending or are returned as Flows from
 * createFlow, which re-run the query when the named table changes. Each query prepares a
 * statement, binds arguments by 1-based position, maps rows to entities and closes the statement
 * in a finally block.
 */
package com.ralsavia.core.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AiringDao_Impl(
  __db: RoomDatabase,
) : AiringDao {
  /**
   * The single database that every adapter, one-shot query and flow in this class runs against.
   */
  private val db: RoomDatabase

  /**
   * Holds the prepared airing insert, reused by every insert call.
   */
  private val __insertAdapterOfAiringEntity: EntityInsertAdapter<AiringEntity>

  /**
   * Pairs an insert with an update so that coverage can be written whether or not a row for the
   * channel already exists.
   */
  private val __upsertAdapterOfCoverageEntity: EntityUpsertAdapter<CoverageEntity>
  init {
    this.db = __db
    // OR REPLACE makes a row that collides with an existing row on a unique or primary key replace
    // that row instead of aborting the statement, so inserting the same airing twice leaves the
    // later values.
    this.__insertAdapterOfAiringEntity = object : EntityInsertAdapter<AiringEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `airings` (`id`,`channelId`,`title`,`subTitle`,`description`,`category`,`iconUrl`,`startEpochSec`,`endEpochSec`,`generationId`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Binding positions 1 to 10 must follow the column order in the INSERT text above; a
      // reordered column list without matching changes here would write values into the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: AiringEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.channelId)
        statement.bindText(3, entity.title)
        // The four optional text fields are bound with bindNull when absent, because bindText
        // takes a non-null String; the stored NULL is what the isNull checks in the read paths
        // detect.
        val _tmpSubTitle: String? = entity.subTitle
        if (_tmpSubTitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSubTitle)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDescription)
        }
        val _tmpCategory: String? = entity.category
        if (_tmpCategory == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCategory)
        }
        val _tmpIconUrl: String? = entity.iconUrl
        if (_tmpIconUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpIconUrl)
        }
        // The times and generationId are bound as integers, matching the getLong reads in the
        // queries below.
        statement.bindLong(8, entity.startEpochSec)
        statement.bindLong(9, entity.endEpochSec)
        statement.bindLong(10, entity.generationId)
      }
    }
    // Room's upsert adapter runs the insert first and runs the update only when that insert fails
    // on a unique-constraint conflict.
    this.__upsertAdapterOfCoverageEntity = EntityUpsertAdapter<CoverageEntity>(
        object : EntityInsertAdapter<CoverageEntity>() {
          // This is a plain INSERT with no OR REPLACE, so a duplicate key raises the conflict that
          // triggers the update path instead of silently replacing the row.
          protected override fun createQuery(): String = "INSERT INTO `coverage` (`channelId`,`generationId`,`coveredUntilEpochSec`,`freshUntilEpochSec`) VALUES (?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: CoverageEntity) {
            statement.bindText(1, entity.channelId)
            statement.bindLong(2, entity.generationId)
            statement.bindLong(3, entity.coveredUntilEpochSec)
            statement.bindLong(4, entity.freshUntilEpochSec)
          }
        },
        object : EntityDeleteOrUpdateAdapter<CoverageEntity>() {
          // Matching on channelId updates the existing row for that channel in place; channelId is
          // set to its own value, so the key never changes.
          protected override fun createQuery(): String = "UPDATE `coverage` SET `channelId` = ?,`generationId` = ?,`coveredUntilEpochSec` = ?,`freshUntilEpochSec` = ? WHERE `channelId` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: CoverageEntity) {
            statement.bindText(1, entity.channelId)
            statement.bindLong(2, entity.generationId)
            statement.bindLong(3, entity.coveredUntilEpochSec)
            statement.bindLong(4, entity.freshUntilEpochSec)
            // Parameter 5 is the WHERE key and takes the same channelId that was bound at position
            // 1.
            statement.bindText(5, entity.channelId)
          }
        }
    )
  }

  /**
   * The arguments false, true request a writable connection inside a transaction, so either the
   * whole list is stored or, if any row throws, none of it is; an empty list inserts nothing.
   */
  public override suspend fun insert(airings: List<AiringEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfAiringEntity.insert(_connection, airings)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun publish(accepted: Map<String, List<AiringEntity>>, coverage: List<CoverageEntity>): Unit = performInTransactionSuspending(db) {
    // Because the default body runs inside the transaction opened above, an exception thrown
    // anywhere in it rolls back every write it made, and observers of either table see only the
    // committed outcome.
    super@AiringDao_Impl.publish(accepted, coverage)
  }

  /**
   * Runs in one write transaction; each element becomes either a new coverage row or an update of
   * the row with the same channelId.
   */
  public override suspend fun upsertCoverage(coverage: List<CoverageEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfCoverageEntity.upsert(_connection, coverage)
  }

  /**
   * Returns airings on the given channels that overlap the half-open window, meaning start < toSec
   * and end > fromSec. With fromSec 1000 and toSec 2000, an airing from 900 to 1100 is included,
   * one from 2000 to 2100 is excluded because its start is not below 2000, and one from 500 to
   * 1000 is excluded because its end is not above 1000.
   */
  public override fun observeWindow(
    channelIds: List<String>,
    fromSec: Long,
    toSec: Long,
  ): Flow<List<AiringEntity>> {
    // The SQL is built on each call because the IN list needs exactly one placeholder per channel
    // id. With an empty list the clause becomes IN (), which SQLite accepts and which matches no
    // row, so the flow emits empty lists.
    val _sql: String = buildString {
      append("SELECT * FROM airings WHERE channelId IN (")
      val _inputSize: Int = channelIds.size
      appendPlaceholders(this, _inputSize)
      append(") AND startEpochSec < ")
      append("?")
      append(" AND endEpochSec > ")
      append("?")
      append(" ORDER BY channelId, startEpochSec")
    }
    // createFlow watches only the airings table and re-runs the whole block, including binding and
    // row mapping, after each change to it; the false argument means the query is not wrapped in a
    // transaction.
    return createFlow(db, false, arrayOf("airings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in channelIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The time placeholders follow the channel ids, with toSec first because start < ? comes
        // before end > ? in the SQL; with three channels, toSec goes to position 4 and fromSec to
        // position 5.
        _argIndex = 1 + channelIds.size
        _stmt.bindLong(_argIndex, toSec)
        _argIndex = 2 + channelIds.size
        _stmt.bindLong(_argIndex, fromSec)
        // Columns are located by name because the query uses SELECT *; a column missing from the
        // table makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubTitle: Int = getColumnIndexOrThrow(_stmt, "subTitle")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "iconUrl")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfGenerationId: Int = getColumnIndexOrThrow(_stmt, "generationId")
        val _result: MutableList<AiringEntity> = mutableListOf()
        // Each step advances one row and returns false when the rows run out, so the list keeps
        // the SQL order: by channelId, then by start time.
        while (_stmt.step()) {
          val _item_1: AiringEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // The nullable columns are tested with isNull before reading, because getText returns a
          // non-null String and cannot represent SQL NULL.
          val _tmpSubTitle: String?
          if (_stmt.isNull(_columnIndexOfSubTitle)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(_columnIndexOfSubTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpIconUrl: String?
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIconUrl = null
          } else {
            _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          }
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpGenerationId: Long
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId)
          // The arguments are positional and must follow the AiringEntity constructor's parameter
          // order.
          _item_1 = AiringEntity(_tmpId,_tmpChannelId,_tmpTitle,_tmpSubTitle,_tmpDescription,_tmpCategory,_tmpIconUrl,_tmpStartEpochSec,_tmpEndEpochSec,_tmpGenerationId)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same overlap rule as observeWindow but across every channel, with fixed SQL because
   * there is no variable-length list to expand.
   */
  public override fun observeAllInWindow(fromSec: Long, toSec: Long): Flow<List<AiringEntity>> {
    val _sql: String = "SELECT * FROM airings WHERE startEpochSec < ? AND endEpochSec > ? ORDER BY channelId, startEpochSec"
    return createFlow(db, false, arrayOf("airings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // toSec takes position 1 and fromSec position 2, following the order of the placeholders
        // in the SQL text.
        _stmt.bindLong(_argIndex, toSec)
        _argIndex = 2
        _stmt.bindLong(_argIndex, fromSec)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubTitle: Int = getColumnIndexOrThrow(_stmt, "subTitle")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "iconUrl")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfGenerationId: Int = getColumnIndexOrThrow(_stmt, "generationId")
        val _result: MutableList<AiringEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiringEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubTitle: String?
          if (_stmt.isNull(_columnIndexOfSubTitle)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(_columnIndexOfSubTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpIconUrl: String?
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIconUrl = null
          } else {
            _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          }
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpGenerationId: Long
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId)
          _item = AiringEntity(_tmpId,_tmpChannelId,_tmpTitle,_tmpSubTitle,_tmpDescription,_tmpCategory,_tmpIconUrl,_tmpStartEpochSec,_tmpEndEpochSec,_tmpGenerationId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the airing that covers one instant, using start <= atSec < end. With atSec 1000, an
   * airing from 1000 to 1100 matches, while one from 900 to 1000 does not because its end is
   * exclusive. Without an ORDER BY, the query does not determine which row LIMIT 1 returns when
   * overlapping rows exist.
   */
  public override suspend fun at(channelId: String, atSec: Long): AiringEntity? {
    val _sql: String = "SELECT * FROM airings WHERE channelId = ? AND startEpochSec <= ? AND endEpochSec > ? LIMIT 1"
    // The arguments true, false request a read-only connection with no transaction, which is
    // enough for a single SELECT.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 2
        // atSec fills both time placeholders, once for the start bound and once for the end bound.
        _stmt.bindLong(_argIndex, atSec)
        _argIndex = 3
        _stmt.bindLong(_argIndex, atSec)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubTitle: Int = getColumnIndexOrThrow(_stmt, "subTitle")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "iconUrl")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfGenerationId: Int = getColumnIndexOrThrow(_stmt, "generationId")
        val _result: AiringEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubTitle: String?
          if (_stmt.isNull(_columnIndexOfSubTitle)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(_columnIndexOfSubTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpIconUrl: String?
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIconUrl = null
          } else {
            _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          }
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpGenerationId: Long
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId)
          _result = AiringEntity(_tmpId,_tmpChannelId,_tmpTitle,_tmpSubTitle,_tmpDescription,_tmpCategory,_tmpIconUrl,_tmpStartEpochSec,_tmpEndEpochSec,_tmpGenerationId)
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
   * Returns up to limit airings on one channel that start at or after atSec, earliest first. An
   * airing already running at atSec, such as one from 900 to 1100 when atSec is 1000, is not
   * included.
   */
  public override suspend fun next(
    channelId: String,
    atSec: Long,
    limit: Int,
  ): List<AiringEntity> {
    val _sql: String = "SELECT * FROM airings WHERE channelId = ? AND startEpochSec >= ? ORDER BY startEpochSec LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, atSec)
        _argIndex = 3
        // LIMIT is bound as an integer. In SQLite a limit of 0 returns no rows and a negative
        // limit means no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubTitle: Int = getColumnIndexOrThrow(_stmt, "subTitle")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "iconUrl")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfGenerationId: Int = getColumnIndexOrThrow(_stmt, "generationId")
        val _result: MutableList<AiringEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiringEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubTitle: String?
          if (_stmt.isNull(_columnIndexOfSubTitle)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(_columnIndexOfSubTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpIconUrl: String?
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIconUrl = null
          } else {
            _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          }
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpGenerationId: Long
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId)
          _item = AiringEntity(_tmpId,_tmpChannelId,_tmpTitle,_tmpSubTitle,_tmpDescription,_tmpCategory,_tmpIconUrl,_tmpStartEpochSec,_tmpEndEpochSec,_tmpGenerationId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun search(query: String, afterSec: Long): List<AiringEntity> {
    // The query text is wrapped in % wildcards through SQL concatenation, so it matches anywhere
    // in the title, and any % or _ inside it still acts as a wildcard. SQLite LIKE ignores case
    // for ASCII letters by default. Only airings whose end is strictly after afterSec are kept,
    // with at most 100 returned, earliest start first.
    val _sql: String = "SELECT * FROM airings WHERE title LIKE '%' || ? || '%' AND endEpochSec > ? ORDER BY startEpochSec LIMIT 100"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterSec)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubTitle: Int = getColumnIndexOrThrow(_stmt, "subTitle")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "iconUrl")
        val _columnIndexOfStartEpochSec: Int = getColumnIndexOrThrow(_stmt, "startEpochSec")
        val _columnIndexOfEndEpochSec: Int = getColumnIndexOrThrow(_stmt, "endEpochSec")
        val _columnIndexOfGenerationId: Int = getColumnIndexOrThrow(_stmt, "generationId")
        val _result: MutableList<AiringEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiringEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubTitle: String?
          if (_stmt.isNull(_columnIndexOfSubTitle)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(_columnIndexOfSubTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpIconUrl: String?
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIconUrl = null
          } else {
            _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          }
          val _tmpStartEpochSec: Long
          _tmpStartEpochSec = _stmt.getLong(_columnIndexOfStartEpochSec)
          val _tmpEndEpochSec: Long
          _tmpEndEpochSec = _stmt.getLong(_columnIndexOfEndEpochSec)
          val _tmpGenerationId: Long
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId)
          _item = AiringEntity(_tmpId,_tmpChannelId,_tmpTitle,_tmpSubTitle,_tmpDescription,_tmpCategory,_tmpIconUrl,_tmpStartEpochSec,_tmpEndEpochSec,_tmpGenerationId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every coverage row, re-run only when the coverage table changes; with no ORDER BY the
   * query does not fix the row order.
   */
  public override fun observeCoverage(): Flow<List<CoverageEntity>> {
    val _sql: String = "SELECT * FROM coverage"
    return createFlow(db, false, arrayOf("coverage")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGenerationId: Int = getColumnIndexOrThrow(_stmt, "generationId")
        val _columnIndexOfCoveredUntilEpochSec: Int = getColumnIndexOrThrow(_stmt, "coveredUntilEpochSec")
        val _columnIndexOfFreshUntilEpochSec: Int = getColumnIndexOrThrow(_stmt, "freshUntilEpochSec")
        val _result: MutableList<CoverageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CoverageEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpGenerationId: Long
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId)
          val _tmpCoveredUntilEpochSec: Long
          _tmpCoveredUntilEpochSec = _stmt.getLong(_columnIndexOfCoveredUntilEpochSec)
          val _tmpFreshUntilEpochSec: Long
          _tmpFreshUntilEpochSec = _stmt.getLong(_columnIndexOfFreshUntilEpochSec)
          _item = CoverageEntity(_tmpChannelId,_tmpGenerationId,_tmpCoveredUntilEpochSec,_tmpFreshUntilEpochSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The IN list is sized to channelIds on each call, and the delete runs in a write transaction;
   * an empty list produces IN (), which matches no row and deletes nothing.
   */
  public override suspend fun deleteForChannels(channelIds: List<String>): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = buildString {
      append("DELETE FROM airings WHERE channelId IN (")
      val _inputSize: Int = channelIds.size
      appendPlaceholders(this, _inputSize)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in channelIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // A single step executes the DELETE, which returns no rows to iterate.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The comparison is strict, so with beforeSec 1000 an airing ending at 999 is removed and one
   * ending exactly at 1000 is kept.
   */
  public override suspend fun deleteEndedBefore(beforeSec: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM airings WHERE endEpochSec < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, beforeSec)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to text or integer, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
