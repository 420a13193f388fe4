/*
 * Implements the followed-show queries against the followed_shows table. One upsert adapter, built
 * in the constructor, pairs an INSERT with an UPDATE keyed on `key`, and upsert runs it inside a
 * write transaction. observeAll and all run the same title-sorted SELECT and map rows the same
 * way. observeAll wraps that SELECT in a Flow that re-queries after any change to followed_shows,
 * while all reads once on a read-only connection without a transaction. delete removes at most one
 * row, since key is the primary key.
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

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class FollowedShowDao_Impl(
  __db: RoomDatabase,
) : FollowedShowDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfFollowedShowEntity: EntityUpsertAdapter<FollowedShowEntity>

  init {
    this.__db = __db
    // Inserting first and updating only on a primary-key conflict means upsert replaces every
    // column of an existing show, createdAtSec included, with the values passed in.
    this.__upsertAdapterOfFollowedShowEntity = EntityUpsertAdapter<FollowedShowEntity>(object : EntityInsertAdapter<FollowedShowEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `followed_shows` (`key`,`title`,`channelId`,`mode`,`createdAtSec`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FollowedShowEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.title)
        // channelId is the only nullable field, so null is bound as SQL NULL rather than as text;
        // the other columns always take non-null values.
        val _tmpChannelId: String? = entity.channelId
        if (_tmpChannelId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpChannelId)
        }
        statement.bindText(4, entity.mode)
        // createdAtSec is stored through bindLong as an integer, with no conversion here.
        statement.bindLong(5, entity.createdAtSec)
      }
    }, object : EntityDeleteOrUpdateAdapter<FollowedShowEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `followed_shows` SET `key` = ?,`title` = ?,`channelId` = ?,`mode` = ?,`createdAtSec` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FollowedShowEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.title)
        val _tmpChannelId: String? = entity.channelId
        if (_tmpChannelId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpChannelId)
        }
        statement.bindText(4, entity.mode)
        statement.bindLong(5, entity.createdAtSec)
        // The sixth parameter repeats the key for the WHERE clause, so the row matched is the one
        // whose key equals the new key, and the key itself never changes.
        statement.bindText(6, entity.key)
      }
    })
  }

  public override suspend fun upsert(show: FollowedShowEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFollowedShowEntity.upsert(_connection, show)
  }

  public override fun observeAll(): Flow<List<FollowedShowEntity>> {
    val _sql: String = "SELECT * FROM followed_shows ORDER BY title COLLATE NOCASE"
    // The Flow re-runs this query whenever Room invalidates followed_shows, so each upsert or
    // delete yields a new full list.
    return createFlow(__db, false, arrayOf("followed_shows")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        // Indices are resolved once per run; a column absent from the result makes
        // getColumnIndexOrThrow throw before any row is mapped.
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfCreatedAtSec: Int = getColumnIndexOrThrow(_stmt, "createdAtSec")
        val _result: MutableList<FollowedShowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FollowedShowEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpCreatedAtSec: Long
          _tmpCreatedAtSec = _stmt.getLong(_columnIndexOfCreatedAtSec)
          _item = FollowedShowEntity(_tmpKey,_tmpTitle,_tmpChannelId,_tmpMode,_tmpCreatedAtSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<FollowedShowEntity> {
    val _sql: String = "SELECT * FROM followed_shows ORDER BY title COLLATE NOCASE"
    // The flags mark this as a read-only access outside a transaction, unlike upsert and delete,
    // which write inside one.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfCreatedAtSec: Int = getColumnIndexOrThrow(_stmt, "createdAtSec")
        val _result: MutableList<FollowedShowEntity> = mutableListOf()
        // Rows arrive in the SQL ORDER BY, so the list keeps the case-insensitive title order; a
        // table with no rows gives an empty list.
        while (_stmt.step()) {
          val _item: FollowedShowEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpCreatedAtSec: Long
          _tmpCreatedAtSec = _stmt.getLong(_columnIndexOfCreatedAtSec)
          _item = FollowedShowEntity(_tmpKey,_tmpTitle,_tmpChannelId,_tmpMode,_tmpCreatedAtSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(key: String): Unit {
    val _sql: String = "DELETE FROM followed_shows WHERE `key` = ?"
    // Deleting a key that is not present changes no row and raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list means none of this entity's columns need a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
