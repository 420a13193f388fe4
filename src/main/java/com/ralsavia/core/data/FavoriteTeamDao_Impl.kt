/*
 * Stores and reads favorite teams in the favorite_teams table through a RoomDatabase. The
 * constructor builds one upsert adapter that pairs an INSERT with an UPDATE keyed on `key`. upsert
 * runs it inside a write transaction, delete removes one row by key, and observeAll returns a Flow
 * that re-runs its sorted SELECT whenever Room reports the table changed. Each statement is closed
 * in a finally, so a failing step still releases it.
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
public class FavoriteTeamDao_Impl(
  __db: RoomDatabase,
) : FavoriteTeamDao {
  private val __db: RoomDatabase
  
  private val __upsertAdapterOfFavoriteTeamEntity: EntityUpsertAdapter<FavoriteTeamEntity>
  
  init {
    this.__db = __db
    // Room's upsert adapter tries the INSERT first and falls back to the UPDATE on a primary-key
    // conflict, so saving a team with an existing key replaces its name.
    this.__upsertAdapterOfFavoriteTeamEntity = EntityUpsertAdapter<FavoriteTeamEntity>(object : EntityInsertAdapter<FavoriteTeamEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `favorite_teams` (`key`,`name`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteTeamEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.name)
      }
    }, object : EntityDeleteOrUpdateAdapter<FavoriteTeamEntity>() {
      protected override fun createQuery(): String = "UPDATE `favorite_teams` SET `key` = ?,`name` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteTeamEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.name)
        // The key fills both the SET and the WHERE, so an update rewrites only the name and the
        // key stays as it was.
        statement.bindText(3, entity.key)
      }
    })
  }

  public override suspend fun upsert(team: FavoriteTeamEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFavoriteTeamEntity.upsert(_connection, team)
  }

  public override fun observeAll(): Flow<List<FavoriteTeamEntity>> {
    // NOCASE folds only ASCII letters, so "arsenal" and "Arsenal" sort together.
    val _sql: String = "SELECT * FROM favorite_teams ORDER BY name COLLATE NOCASE"
    // Naming the table makes the Flow emit a fresh list after each change to favorite_teams; an
    // empty table emits an empty list.
    return createFlow(__db, false, arrayOf("favorite_teams")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up once per run, and a missing column throws before any row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<FavoriteTeamEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteTeamEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = FavoriteTeamEntity(_tmpKey,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(key: String): Unit {
    val _sql: String = "DELETE FROM favorite_teams WHERE `key` = ?"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
