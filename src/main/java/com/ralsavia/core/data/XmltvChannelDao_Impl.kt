/*
 * Reads and writes channel rows in the xmltv_channels table through Room, one source at a time.
 * The constructor builds a single insert adapter that every insert call shares. Queries run
 * through performSuspending, so callers must be in a coroutine. replace runs the interface's own
 * body for that method inside one transaction, and forSource returns rows sorted by name.
 */
package com.ralsavia.core.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EVENT_ACCESSOR", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL")
public class XmltvChannelDao_Impl(
  __db: RoomDatabase,
) : XmltvChannelDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfXmltvChannelEntity: EntityInsertAdapter<XmltvChannelEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE makes a channel whose sourceId and id already exist overwrite the stored
    // row instead of failing on the primary key. Bind positions 1 to 3 follow the column order in
    // the query.
    this.__insertAdapterOfXmltvChannelEntity = object : EntityInsertAdapter<XmltvChannelEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `xmltv_channels` (`sourceId`,`id`,`name`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: XmltvChannelEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.name)
      }
    }
  }

  /**
   * The whole list is written by one call on a write connection, with the transaction flag set; an
   * empty list writes nothing.
   */
  public override suspend fun insert(channels: List<XmltvChannelEntity>):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfXmltvChannelEntity.insert(_connection, channels)
  }

  public override suspend fun replace(sourceId: String, channels: List<XmltvChannelEntity>): Unit =
      performInTransactionSuspending(__db) {
    // super@ calls the interface's own body of replace, and wrapping it here makes all its steps
    // commit or roll back together.
    super@XmltvChannelDao_Impl.replace(sourceId, channels)
  }

  public override suspend fun forSource(sourceId: String): List<XmltvChannelEntity> {
    // NOCASE ordering returns "arte" before "BBC", while plain ordering would put "BBC" first.
    // Rows with equal names have no further ordering.
    val _sql: String = "SELECT * FROM xmltv_channels WHERE sourceId = ? ORDER BY name COLLATE NOCASE"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        // Columns are found by name because the query uses SELECT *; a missing column throws.
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<XmltvChannelEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: XmltvChannelEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = XmltvChannelEntity(_tmpSourceId,_tmpId,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForSource(sourceId: String) {
    val _sql: String = "DELETE FROM xmltv_channels WHERE sourceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        // A single step runs the delete; a sourceId with no rows removes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
