/*
 * Implements DvrGuideDao with read-only, non-transactional queries. Channel streams are mapped by
 * readStreams, which reads columns by fixed position. Airings are mapped by column name, because
 * their query selects every column. observeChannels re-runs only when channels changes, never when
 * airings changes. Every statement is closed in finally, whether reading succeeds or throws.
 */
package com.ralsavia.core.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/** Read-only access to `channels` and `airings` for the DVR. */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DvrGuideDao_Impl(
  __db: RoomDatabase,
) : DvrGuideDao {
  private val __db: RoomDatabase = __db

  /**
   * The flag false means the flow's query does not run in a transaction. The flow is tied to the
   * channels table alone.
   */
  public override fun observeChannels(): Flow<List<ChannelStreamRow>> {
    val _sql: String = "SELECT id, name, streamUrl FROM channels ORDER BY position"
    return createFlow(__db, false, arrayOf("channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readStreams(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observeChannels, run once instead of observed.
   */
  public override suspend fun channelStreams(): List<ChannelStreamRow> {
    val _sql: String = "SELECT id, name, streamUrl FROM channels ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readStreams(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row matches, through firstOrNull on an empty list.
   */
  public override suspend fun channelStream(id: String): ChannelStreamRow? {
    val _sql: String = "SELECT id, name, streamUrl FROM channels WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        readStreams(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Example: with fromSec 100 and toSec 200, airings 50–100 and 200–300 are left out, while
   * 190–250 and 50–300 are kept.
   */
  public override suspend fun airingsInWindow(fromSec: Long, toSec: Long): List<AiringEntity> {
    // Half-open overlap: an airing that ends at fromSec or starts at toSec is left out.
    val _sql: String = "SELECT * FROM airings WHERE startEpochSec < ? AND endEpochSec > ? ORDER BY channelId, startEpochSec"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // toSec is bound first because its placeholder comes first in the SQL: the start must lie
        // before the window's end, and the end after the window's start.
        _stmt.bindLong(1, toSec)
        _stmt.bindLong(2, fromSec)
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
          // Nullable text columns go through textOrNull. The other columns are read as they are,
          // so a NULL in them would not come back as null.
          _result.add(AiringEntity(_stmt.getText(_columnIndexOfId),
              _stmt.getText(_columnIndexOfChannelId), _stmt.getText(_columnIndexOfTitle),
              textOrNull(_stmt, _columnIndexOfSubTitle), textOrNull(_stmt, _columnIndexOfDescription),
              textOrNull(_stmt, _columnIndexOfCategory), textOrNull(_stmt, _columnIndexOfIconUrl),
              _stmt.getLong(_columnIndexOfStartEpochSec), _stmt.getLong(_columnIndexOfEndEpochSec),
              _stmt.getLong(_columnIndexOfGenerationId)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * isNull is checked first so that a NULL column maps to Kotlin null.
   */
  private fun textOrNull(_stmt: SQLiteStatement, index: Int): String? =
      if (_stmt.isNull(index)) null else _stmt.getText(index)

  // Fixed indexes follow the SELECT list: id, name, streamUrl.
  private fun readStreams(_stmt: SQLiteStatement): List<ChannelStreamRow> {
    val _result: MutableList<ChannelStreamRow> = mutableListOf()
    while (_stmt.step()) {
      // All three columns are read with getText, so each is expected to be non-null.
      _result.add(ChannelStreamRow(_stmt.getText(0), _stmt.getText(1), _stmt.getText(2)))
    }
    return _result
  }

  public companion object {
    /**
     * Returns an empty list, so this DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
