/*
 * Implements the ViewerDao data access on a Room database for five tables: rules, favorites,
 * recents, viewer_state and epg_overrides. Each write runs inside performSuspending as a
 * read-write transaction, and each one-shot read runs read-only without a transaction. Rules are
 * inserted through a plain insert adapter. Favorites, recents, viewer state and EPG overrides go
 * through upsert adapters that pair an INSERT with an UPDATE keyed on the row's own key column.
 * The favorites and recents lists are exposed as Flows that run their query again whenever the
 * named table changes. Every query prepares its statement inside the connection block and closes
 * it in a finally block.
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

/**
 * Holds one prebuilt adapter per written entity type, all created once in init against the same
 * database, so each call only binds values and runs SQL.
 */
public class ViewerDao_Impl(
  __db: RoomDatabase,
) : ViewerDao {
  /**
   * Every method hands this database to performSuspending or createFlow, which supply the
   * connection the adapters and statements run on.
   */
  private val __db: RoomDatabase

  /**
   * Used only by addRule; it is a plain insert, so adding a rule never updates an existing one.
   */
  private val __insertAdapterOfRuleEntity: EntityInsertAdapter<RuleEntity>

  private val __upsertAdapterOfFavoriteEntity: EntityUpsertAdapter<FavoriteEntity>

  private val __upsertAdapterOfRecentEntity: EntityUpsertAdapter<RecentEntity>

  private val __upsertAdapterOfViewerStateEntity: EntityUpsertAdapter<ViewerStateEntity>

  private val __upsertAdapterOfEpgOverrideEntity: EntityUpsertAdapter<EpgOverrideEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRuleEntity = object : EntityInsertAdapter<RuleEntity>() {
      // nullif turns a bound id of 0 into NULL, so a RuleEntity built with id 0 is inserted with
      // no explicit id for the database to fill in. With OR ABORT, a nonzero id that clashes with
      // a constraint fails the statement instead of replacing the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `rules` (`id`,`sourceId`,`position`,`json`) VALUES (nullif(?, 0),?,?,?)"

      // SQLite bind indexes start at 1 and follow the column list in createQuery, so a reordered
      // column list must be matched here.
      protected override fun bind(statement: SQLiteStatement, entity: RuleEntity) {
        statement.bindLong(1, entity.id)
        val _tmpSourceId: String? = entity.sourceId
        // A null sourceId is stored as SQL NULL, which the rules query matches with IS NULL.
        if (_tmpSourceId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSourceId)
        }
        // position is an Int on the entity and is widened to a 64-bit integer for binding; reads
        // narrow it back with toInt.
        statement.bindLong(3, entity.position.toLong())
        statement.bindText(4, entity.json)
      }
    }
    // The upsert adapter tries this INSERT first and runs the UPDATE below only when the insert
    // hits a unique-key conflict, so the same call either adds or overwrites a favorite.
    this.__upsertAdapterOfFavoriteEntity = EntityUpsertAdapter<FavoriteEntity>(object : EntityInsertAdapter<FavoriteEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `favorites` (`channelId`,`position`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindLong(2, entity.position.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<FavoriteEntity>() {
      // The UPDATE matches on channelId and writes the same channelId back, so the key stays fixed
      // and only position changes.
      protected override fun createQuery(): String = "UPDATE `favorites` SET `channelId` = ?,`position` = ? WHERE `channelId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindLong(2, entity.position.toLong())
        statement.bindText(3, entity.channelId)
      }
    })
    // Same insert-then-update pairing keyed on channelId, so each channel keeps one recents row
    // whose timestamp is overwritten.
    this.__upsertAdapterOfRecentEntity = EntityUpsertAdapter<RecentEntity>(object : EntityInsertAdapter<RecentEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `recents` (`channelId`,`watchedAtEpochSec`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecentEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindLong(2, entity.watchedAtEpochSec)
      }
    }, object : EntityDeleteOrUpdateAdapter<RecentEntity>() {
      protected override fun createQuery(): String = "UPDATE `recents` SET `channelId` = ?,`watchedAtEpochSec` = ? WHERE `channelId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecentEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindLong(2, entity.watchedAtEpochSec)
        statement.bindText(3, entity.channelId)
      }
    })
    // Keyed on `key`, which gives viewer_state the behaviour of a string map: one value per key,
    // and the last put wins.
    this.__upsertAdapterOfViewerStateEntity = EntityUpsertAdapter<ViewerStateEntity>(object : EntityInsertAdapter<ViewerStateEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `viewer_state` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ViewerStateEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }, object : EntityDeleteOrUpdateAdapter<ViewerStateEntity>() {
      protected override fun createQuery(): String = "UPDATE `viewer_state` SET `key` = ?,`value` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ViewerStateEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        statement.bindText(3, entity.key)
      }
    })
    // Keyed on channelId, so a channel holds at most one EPG channel mapping through this path and
    // a new put replaces the old one.
    this.__upsertAdapterOfEpgOverrideEntity = EntityUpsertAdapter<EpgOverrideEntity>(object : EntityInsertAdapter<EpgOverrideEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `epg_overrides` (`channelId`,`epgChannelId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgOverrideEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.epgChannelId)
      }
    }, object : EntityDeleteOrUpdateAdapter<EpgOverrideEntity>() {
      protected override fun createQuery(): String = "UPDATE `epg_overrides` SET `channelId` = ?,`epgChannelId` = ? WHERE `channelId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EpgOverrideEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.epgChannelId)
        statement.bindText(3, entity.channelId)
      }
    })
  }

  /**
   * Returns the row id that the insert adapter reports for the new rule, which is the id the
   * database assigned when rule.id was 0.
   */
  public override suspend fun addRule(rule: RuleEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRuleEntity.insertAndReturnId(_connection, rule)
    _result
  }

  /**
   * Adding a channel that is already a favorite does not fail; it moves the existing row to the
   * new position.
   */
  public override suspend fun addFavorite(favorite: FavoriteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFavoriteEntity.upsert(_connection, favorite)
  }

  /**
   * Calling this again for the same channel replaces watchedAtEpochSec, so that channel moves to
   * the top of observeRecents.
   */
  public override suspend fun touchRecent(recent: RecentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRecentEntity.upsert(_connection, recent)
  }

  /**
   * Writes or replaces the value stored under state.key; get reads it back.
   */
  public override suspend fun put(state: ViewerStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfViewerStateEntity.upsert(_connection, state)
  }

  /**
   * Replaces any existing override for override.channelId.
   */
  public override suspend fun putEpgOverride(override: EpgOverrideEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfEpgOverrideEntity.upsert(_connection, override)
  }

  public override fun observeFavorites(): Flow<List<FavoriteEntity>> {
    val _sql: String = "SELECT * FROM favorites ORDER BY position"
    // The false argument runs the query outside a transaction. Listing only "favorites" means
    // writes to other tables do not make this Flow emit again.
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpPosition: Int
          // Stored positions come back as 64-bit values and are narrowed with toInt, which keeps
          // only the low 32 bits of a value outside Int range.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = FavoriteEntity(_tmpChannelId,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most limit rows, newest watch time first, and runs the query again whenever the
   * recents table changes.
   */
  public override fun observeRecents(limit: Int): Flow<List<RecentEntity>> {
    val _sql: String = "SELECT * FROM recents ORDER BY watchedAtEpochSec DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("recents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // In SQLite a negative LIMIT means no limit, so passing -1 returns every recent row, while
        // 0 returns an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfWatchedAtEpochSec: Int = getColumnIndexOrThrow(_stmt, "watchedAtEpochSec")
        val _result: MutableList<RecentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecentEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpWatchedAtEpochSec: Long
          _tmpWatchedAtEpochSec = _stmt.getLong(_columnIndexOfWatchedAtEpochSec)
          _item = RecentEntity(_tmpChannelId,_tmpWatchedAtEpochSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads a single value by key in a read-only, non-transactional call.
   */
  public override suspend fun get(key: String): String? {
    val _sql: String = "SELECT value FROM viewer_state WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rules(sourceId: String): List<RuleEntity> {
    // Returns rows with no sourceId together with rows for the given source, in one list ordered
    // by position. For sourceId "a" with rules (null, 0), ("b", 1) and ("a", 2), the result is
    // positions 0 then 2.
    val _sql: String = "SELECT * FROM rules WHERE sourceId IS NULL OR sourceId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sourceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<RuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RuleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: String?
          if (_stmt.isNull(_columnIndexOfSourceId)) {
            _tmpSourceId = null
          } else {
            _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = RuleEntity(_tmpId,_tmpSourceId,_tmpPosition,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as rules, but with no sourceId filter, so every source's rules appear in one
   * position-ordered list.
   */
  public override suspend fun allRules(): List<RuleEntity> {
    val _sql: String = "SELECT * FROM rules ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<RuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RuleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: String?
          if (_stmt.isNull(_columnIndexOfSourceId)) {
            _tmpSourceId = null
          } else {
            _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = RuleEntity(_tmpId,_tmpSourceId,_tmpPosition,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun nextRulePosition(): Int {
    // MAX over an empty table is NULL, which COALESCE turns into -1, so the result is 0. With
    // positions 0, 1 and 4, the result is 5: one past the highest position, not a count of the
    // rules and not a filled gap.
    val _sql: String = "SELECT COALESCE(MAX(position), -1) + 1 FROM rules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate query with no GROUP BY returns exactly one row, so the value normally comes
        // from this branch, and an empty table already gives 0 here.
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
   * The query has no ORDER BY, so callers must not rely on the order of the returned overrides.
   */
  public override suspend fun epgOverrides(): List<EpgOverrideEntity> {
    val _sql: String = "SELECT * FROM epg_overrides"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _result: MutableList<EpgOverrideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EpgOverrideEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          _item = EpgOverrideEntity(_tmpChannelId,_tmpEpgChannelId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the favorite for this channel in a write transaction; an unknown channelId matches no
   * row and completes normally.
   */
  public override suspend fun removeFavorite(channelId: String) {
    val _sql: String = "DELETE FROM favorites WHERE channelId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, channelId)
        // A single step executes the DELETE; the result of step is not needed because a DELETE
        // produces no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the rule with this id; rule ids come from addRule, and a missing id deletes nothing.
   */
  public override suspend fun deleteRule(id: Long) {
    val _sql: String = "DELETE FROM rules WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the override for this channel, so that channel again has no row in the epgOverrides
   * result.
   */
  public override suspend fun deleteEpgOverride(channelId: String) {
    val _sql: String = "DELETE FROM epg_overrides WHERE channelId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, channelId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The empty list means that every column this DAO reads or writes is bound and read directly,
     * with no registered type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
