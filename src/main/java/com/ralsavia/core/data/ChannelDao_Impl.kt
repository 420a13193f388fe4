/*
 * Implements ChannelDao over Room's connection API. Each read prepares one statement, maps its
 * rows through readChannels or readGroups, and closes the statement in finally. Each write goes
 * through write or an insert adapter on a writable connection inside a transaction. Each observed
 * flow comes from createFlow bound to one table name, so a flow over channels does not re-run when
 * only channel_groups changes. renameGroup and replaceLineup run the interface's own default
 * bodies inside one transaction, so the DAO calls those bodies make commit or roll back together.
 */
package com.ralsavia.core.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room access object for the `channels` and `channel_groups` tables. Writes run on a writable
 * connection inside a transaction; reads run read-only without one; observed reads re-run whenever
 * a table they name changes.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChannelDao_Impl(
  __db: RoomDatabase,
) : ChannelDao {
  /**
   * The database that every query, flow and transaction below is opened against.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertChannels for every call.
   */
  private val __insertAdapterOfChannelEntity: EntityInsertAdapter<ChannelEntity>

  private val __insertAdapterOfChannelGroupEntity: EntityInsertAdapter<ChannelGroupEntity>
  init {
    this.__db = __db
    // REPLACE deletes a row with the same id first, so no field of the old row survives.
    this.__insertAdapterOfChannelEntity = object : EntityInsertAdapter<ChannelEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `channels` (`id`,`sourceId`,`name`,`providerName`,`number`,`logoUrl`,`epgChannelId`,`catchupDays`,`streamUrl`,`position`,`hiddenReason`,`catchupMode`,`catchupSource`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the INSERT column list. Nullable text goes
      // through bindTextOrNull so that a Kotlin null is stored as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: ChannelEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.providerName)
        bindTextOrNull(statement, 5, entity.number)
        bindTextOrNull(statement, 6, entity.logoUrl)
        bindTextOrNull(statement, 7, entity.epgChannelId)
        // catchupDays is an Int?, so null must become NULL rather than 0; readChannels checks
        // isNull on the way back for the same reason.
        val _tmpCatchupDays: Int? = entity.catchupDays
        if (_tmpCatchupDays == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpCatchupDays.toLong())
        }
        statement.bindText(9, entity.streamUrl)
        // position is widened to a long for binding, and readChannels narrows it back with toInt.
        statement.bindLong(10, entity.position.toLong())
        bindTextOrNull(statement, 11, entity.hiddenReason)
        bindTextOrNull(statement, 12, entity.catchupMode)
        bindTextOrNull(statement, 13, entity.catchupSource)
      }
    }
    // A row that conflicts with a unique key of channel_groups is replaced whole, in the same way
    // as for channels.
    this.__insertAdapterOfChannelGroupEntity = object : EntityInsertAdapter<ChannelGroupEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `channel_groups` (`channelId`,`groupName`,`position`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelGroupEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.groupName)
        statement.bindLong(3, entity.position.toLong())
      }
    }
  }

  /**
   * Any non-null hiddenReason excludes the row, whatever its text.
   */
  public override fun observeVisible(): Flow<List<ChannelEntity>> =
      observeChannels("SELECT * FROM channels WHERE hiddenReason IS NULL ORDER BY position")

  /**
   * Returns hidden rows too. The flags (true, false) ask for a read-only connection and no
   * transaction.
   */
  public override suspend fun all(): List<ChannelEntity> {
    val _sql: String = "SELECT * FROM channels ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readChannels(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<ChannelEntity>> =
      observeChannels("SELECT * FROM channels ORDER BY position")

  /**
   * The query matches one id. When nothing matches, readChannels returns an empty list and
   * firstOrNull gives null.
   */
  public override suspend fun `get`(id: String): ChannelEntity? {
    val _sql: String = "SELECT * FROM channels WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        readChannels(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only channels rows are removed. Group rows that point at these channels stay unless
   * deleteGroupsForSource ran first.
   */
  public override suspend fun deleteForSource(sourceId: String): Unit =
      write("DELETE FROM channels WHERE sourceId = ?") { _stmt ->
    _stmt.bindText(1, sourceId)
  }

  /**
   * A null epgChannelId clears the column. An id that matches no row changes nothing and raises no
   * error.
   */
  public override suspend fun setEpgChannelId(id: String, epgChannelId: String?): Unit =
      write("UPDATE channels SET epgChannelId = ? WHERE id = ?") { _stmt ->
    bindTextOrNull(_stmt, 1, epgChannelId)
    _stmt.bindText(2, id)
  }

  /**
   * Example: ids [a, b] give "... WHERE id IN (?,?)", with reason bound at 1, a at 2 and b at 3. A
   * null reason makes the listed channels visible again.
   */
  public override suspend fun setHiddenReason(ids: List<String>, reason: String?) {
    // One placeholder per id, after the reason, so the SQL text changes with the list size.
    val _sql: String = buildString {
      append("UPDATE channels SET hiddenReason = ? WHERE id IN (")
      appendPlaceholders(this, ids.size)
      append(")")
    }
    return write(_sql) { _stmt ->
      bindTextOrNull(_stmt, 1, reason)
      // Starts at 2 because index 1 already holds the reason.
      var _argIndex: Int = 2
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
    }
  }

  /**
   * The whole list is inserted in one write transaction, so a failure on any row also undoes the
   * rows inserted earlier in the same call.
   */
  public override suspend fun insertChannels(channels: List<ChannelEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChannelEntity.insert(_connection, channels)
  }

  /**
   * When two rows share a position, groupName breaks the tie, so the order is stable across reads.
   */
  public override suspend fun allGroups(): List<ChannelGroupEntity> {
    val _sql: String = "SELECT * FROM channel_groups ORDER BY position, groupName"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readGroups(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches only channel_groups, so a change to channels alone does not re-run this query.
   */
  public override fun observeGroups(): Flow<List<ChannelGroupEntity>> {
    val _sql: String = "SELECT * FROM channel_groups ORDER BY position, groupName"
    return createFlow(__db, false, arrayOf("channel_groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readGroups(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like insertChannels: one transaction for the whole list.
   */
  public override suspend fun insertGroups(groups: List<ChannelGroupEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChannelGroupEntity.insert(_connection, groups)
  }

  /**
   * channel_groups has no sourceId, so its rows are found through channels.sourceId. It has to run
   * before deleteForSource for the same source.
   */
  public override suspend fun deleteGroupsForSource(sourceId: String): Unit =
      write("DELETE FROM channel_groups WHERE channelId IN (SELECT id FROM channels WHERE sourceId = ?)") { _stmt ->
    _stmt.bindText(1, sourceId)
  }

  /**
   * Takes the channel out of every group it is in.
   */
  public override suspend fun deleteGroupsOfChannel(channelId: String): Unit =
      write("DELETE FROM channel_groups WHERE channelId = ?") { _stmt ->
    _stmt.bindText(1, channelId)
  }

  /**
   * Only channels hidden with exactly this reason are unhidden; one hidden for any other reason
   * stays hidden. The group name matches without regard to case, so group "News" also matches rows
   * stored as "news".
   */
  public override suspend fun unhideGroup(group: String, reason: String): Unit =
      write("UPDATE channels SET hiddenReason = NULL WHERE hiddenReason = ? AND id IN (SELECT channelId FROM channel_groups WHERE groupName = ? COLLATE NOCASE)") { _stmt ->
    _stmt.bindText(1, reason)
    _stmt.bindText(2, group)
  }

  // OR IGNORE leaves a row in place when the channel is already in the new group; renameGroup
  // then deletes what is left under the old name.
  public override suspend fun renameGroupRows(oldName: String, newName: String): Unit =
      write("UPDATE OR IGNORE channel_groups SET groupName = ? WHERE groupName = ?") { _stmt ->
    _stmt.bindText(1, newName)
    _stmt.bindText(2, oldName)
  }

  /**
   * The name must match exactly, including case, unlike the name match in unhideGroup.
   */
  public override suspend fun deleteGroupRows(oldName: String): Unit =
      write("DELETE FROM channel_groups WHERE groupName = ?") { _stmt ->
    _stmt.bindText(1, oldName)
  }

  /**
   * The interface's default body runs inside this transaction, so the renameGroupRows and
   * deleteGroupRows calls it makes commit together or not at all.
   */
  public override suspend fun renameGroup(oldName: String, newName: String): Unit =
      performInTransactionSuspending(__db) {
    super@ChannelDao_Impl.renameGroup(oldName, newName)
  }

  public override suspend fun setName(id: String, name: String): Unit =
      write("UPDATE channels SET name = ? WHERE id = ?") { _stmt ->
    _stmt.bindText(1, name)
    _stmt.bindText(2, id)
  }

  /**
   * Changes only channels.position. The position of the channel's channel_groups rows is set
   * separately by setGroupPosition.
   */
  public override suspend fun setPosition(id: String, position: Int): Unit =
      write("UPDATE channels SET position = ? WHERE id = ?") { _stmt ->
    _stmt.bindLong(1, position.toLong())
    _stmt.bindText(2, id)
  }

  /**
   * Sets the same position on every group row of the channel, so a channel in three groups gets
   * this position in all three.
   */
  public override suspend fun setGroupPosition(channelId: String, position: Int): Unit =
      write("UPDATE channel_groups SET position = ? WHERE channelId = ?") { _stmt ->
    _stmt.bindLong(1, position.toLong())
    _stmt.bindText(2, channelId)
  }

  /**
   * Like renameGroup: the steps of the default body commit as one, so readers and flows never see
   * the lineup part-way through the replace.
   */
  public override suspend fun replaceLineup(
    sourceId: String,
    channels: List<ChannelEntity>,
    groups: List<ChannelGroupEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@ChannelDao_Impl.replaceLineup(sourceId, channels, groups)
  }

  /** Runs one write statement; matching no rows is not an error. */
  private suspend fun write(_sql: String, bind: (SQLiteStatement) -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Shared by observeVisible and observeAll, which differ only in the SQL they pass.
   */
  private fun observeChannels(_sql: String): Flow<List<ChannelEntity>> =
      createFlow(__db, false, arrayOf("channels")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      readChannels(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reused by both insert adapters and by the single-column updates.
   */
  private fun bindTextOrNull(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  /**
   * isNull is checked before getText so that a NULL column comes back as Kotlin null.
   */
  private fun textOrNull(_stmt: SQLiteStatement, index: Int): String? =
      if (_stmt.isNull(index)) null else _stmt.getText(index)

  // Columns are looked up by name, so the column order of SELECT * does not matter.
  private fun readChannels(_stmt: SQLiteStatement): List<ChannelEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfProviderName: Int = getColumnIndexOrThrow(_stmt, "providerName")
    val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
    val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
    val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
    val _columnIndexOfCatchupDays: Int = getColumnIndexOrThrow(_stmt, "catchupDays")
    val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
    val _columnIndexOfHiddenReason: Int = getColumnIndexOrThrow(_stmt, "hiddenReason")
    val _columnIndexOfCatchupMode: Int = getColumnIndexOrThrow(_stmt, "catchupMode")
    val _columnIndexOfCatchupSource: Int = getColumnIndexOrThrow(_stmt, "catchupSource")
    val _result: MutableList<ChannelEntity> = mutableListOf()
    while (_stmt.step()) {
      // A NULL catchupDays stays null instead of being read as 0.
      val _tmpCatchupDays: Int? = if (_stmt.isNull(_columnIndexOfCatchupDays)) null
          else _stmt.getLong(_columnIndexOfCatchupDays).toInt()
      _result.add(ChannelEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfSourceId),
          _stmt.getText(_columnIndexOfName), _stmt.getText(_columnIndexOfProviderName),
          textOrNull(_stmt, _columnIndexOfNumber), textOrNull(_stmt, _columnIndexOfLogoUrl),
          textOrNull(_stmt, _columnIndexOfEpgChannelId), _tmpCatchupDays,
          _stmt.getText(_columnIndexOfStreamUrl), _stmt.getLong(_columnIndexOfPosition).toInt(),
          textOrNull(_stmt, _columnIndexOfHiddenReason), textOrNull(_stmt, _columnIndexOfCatchupMode),
          textOrNull(_stmt, _columnIndexOfCatchupSource)))
    }
    return _result
  }

  /**
   * Columns are matched by name; each row becomes one ChannelGroupEntity with its position
   * narrowed to Int.
   */
  private fun readGroups(_stmt: SQLiteStatement): List<ChannelGroupEntity> {
    val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
    val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
    val _result: MutableList<ChannelGroupEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ChannelGroupEntity(_stmt.getText(_columnIndexOfChannelId),
          _stmt.getText(_columnIndexOfGroupName), _stmt.getLong(_columnIndexOfPosition).toInt()))
    }
    return _result
  }

  /**
   * Returns an empty list, so this DAO needs no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
