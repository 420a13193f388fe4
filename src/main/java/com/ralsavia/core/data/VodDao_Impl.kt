/*
 * Implements VodDao over two tables: watch progress and favorite ids. Progress rows are written
 * through a REPLACE adapter and read back through readProgress by column name. Favorites are
 * written through an IGNORE adapter and read as a bare list of ids. The two flows are each tied to
 * their own table, so a change to one does not re-run the other. Writes run on a writable
 * connection in a transaction; point reads run read-only with none.
 */
package com.ralsavia.core.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/** Room access object for the `vod_progress` and `vod_favorites` tables. */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class VodDao_Impl(
  __db: RoomDatabase,
) : VodDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVodProgressEntity: EntityInsertAdapter<VodProgressEntity>

  private val __insertAdapterOfVodFavoriteEntity: EntityInsertAdapter<VodFavoriteEntity>
  init {
    this.__db = __db
    // A progress row that conflicts on a unique key of vod_progress is replaced whole, so every
    // saved field comes from the newest row.
    this.__insertAdapterOfVodProgressEntity = object : EntityInsertAdapter<VodProgressEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `vod_progress` (`contentId`,`positionMs`,`durationMs`,`lastWatchedMs`,`title`,`sourceId`) VALUES (?,?,?,?,?,?)"

      // The Long fields are bound directly, with no narrowing.
      protected override fun bind(statement: SQLiteStatement, entity: VodProgressEntity) {
        statement.bindText(1, entity.contentId)
        statement.bindLong(2, entity.positionMs)
        statement.bindLong(3, entity.durationMs)
        statement.bindLong(4, entity.lastWatchedMs)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.sourceId)
      }
    }
    // IGNORE leaves an existing favorite as it is; insertAndReturnId then gives -1.
    this.__insertAdapterOfVodFavoriteEntity = object : EntityInsertAdapter<VodFavoriteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `vod_favorites` (`contentId`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: VodFavoriteEntity) {
        statement.bindText(1, entity.contentId)
      }
    }
  }

  /**
   * limit is bound as a parameter. For example, a limit of 10 gives the ten rows with the largest
   * lastWatchedMs, newest first.
   */
  public override fun observeProgress(limit: Int): Flow<List<VodProgressEntity>> {
    val _sql: String = "SELECT * FROM vod_progress ORDER BY lastWatchedMs DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("vod_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        readProgress(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when this contentId has no progress row.
   */
  public override suspend fun progress(contentId: String): VodProgressEntity? {
    val _sql: String = "SELECT * FROM vod_progress WHERE contentId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, contentId)
        readProgress(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds a new row or overwrites the stored one, through the REPLACE adapter.
   */
  public override suspend fun upsertProgress(row: VodProgressEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVodProgressEntity.insert(_connection, row)
  }

  /**
   * The query has no ORDER BY, so the order of the ids is not fixed.
   */
  public override fun observeFavorites(): Flow<List<String>> {
    val _sql: String = "SELECT contentId FROM vod_favorites"
    return createFlow(__db, false, arrayOf("vod_favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns true only when a matching favorite row exists.
   */
  public override suspend fun isFavorite(contentId: String): Boolean {
    // EXISTS always returns one row holding 1 or 0.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM vod_favorites WHERE contentId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, contentId)
        // The step check keeps getLong from running when no row came back, and any non-zero value
        // counts as true.
        _stmt.step() && _stmt.getLong(0).toInt() != 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the new row id, or -1 when the favorite was already there.
   */
  public override suspend fun addFavorite(row: VodFavoriteEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVodFavoriteEntity.insertAndReturnId(_connection, row)
  }

  /**
   * Removing a favorite that is not there matches no row and is not an error.
   */
  public override suspend fun removeFavorite(contentId: String): Unit =
      delete("DELETE FROM vod_favorites WHERE contentId = ?", contentId)

  public override suspend fun deleteProgress(contentId: String): Unit =
      delete("DELETE FROM vod_progress WHERE contentId = ?", contentId)

  /**
   * Runs one DELETE, with contentId bound at index 1, in a write transaction. The step result is
   * dropped.
   */
  private suspend fun delete(_sql: String, contentId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, contentId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Columns are matched by name, so the column order that SELECT * returns does not matter.
   */
  private fun readProgress(_stmt: SQLiteStatement): List<VodProgressEntity> {
    val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
    val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
    val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
    val _columnIndexOfLastWatchedMs: Int = getColumnIndexOrThrow(_stmt, "lastWatchedMs")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
    val _result: MutableList<VodProgressEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(VodProgressEntity(_stmt.getText(_columnIndexOfContentId),
          _stmt.getLong(_columnIndexOfPositionMs), _stmt.getLong(_columnIndexOfDurationMs),
          _stmt.getLong(_columnIndexOfLastWatchedMs), _stmt.getText(_columnIndexOfTitle),
          _stmt.getText(_columnIndexOfSourceId)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
