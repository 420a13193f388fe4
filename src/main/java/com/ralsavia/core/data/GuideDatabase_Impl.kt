/*
 * Defines the SQLite schema behind GuideDatabase at version 7 and hands out one DAO object per
 * data area. When the database opens, Room drives the delegate built in createOpenDelegate. On a
 * new file, createAllTables builds eighteen tables with their indices and stamps the identity
 * hash. When Room validates the schema, for example after a migration, onValidateSchema compares
 * every table on disk with the description it expects. On every open, onOpen starts change
 * tracking. The same eighteen table names appear in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, so adding or renaming a table
 * means editing all five together.
 */
package com.ralsavia.core.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The suppressed names are Kotlin warning categories for casts, deprecations and projections used
 * in this class; suppressing them has no effect on runtime behaviour.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
/**
 * Concrete subclass of GuideDatabase that supplies the table layout, schema checks, change
 * tracking and the DAO instances the parent declares. Every DAO is constructed with this database
 * object, so all DAOs share its connections and invalidation tracker.
 */
public class GuideDatabase_Impl : GuideDatabase() {
  /**
   * Each DAO sits behind a Kotlin lazy with the default synchronized mode. Several threads calling
   * an accessor for the first time at once still get one shared instance, and a DAO that is never
   * used is never constructed. The other eleven fields below follow the same pattern.
   */
  private val _sourceDao: Lazy<SourceDao> = lazy {
    SourceDao_Impl(this)
  }

  private val _channelDao: Lazy<ChannelDao> = lazy {
    ChannelDao_Impl(this)
  }

  private val _airingDao: Lazy<AiringDao> = lazy {
    AiringDao_Impl(this)
  }

  private val _viewerDao: Lazy<ViewerDao> = lazy {
    ViewerDao_Impl(this)
  }

  private val _recordingRuleDao: Lazy<RecordingRuleDao> = lazy {
    RecordingRuleDao_Impl(this)
  }

  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  private val _reminderDao: Lazy<ReminderDao> = lazy {
    ReminderDao_Impl(this)
  }

  private val _dvrGuideDao: Lazy<DvrGuideDao> = lazy {
    DvrGuideDao_Impl(this)
  }

  private val _vodDao: Lazy<VodDao> = lazy {
    VodDao_Impl(this)
  }

  private val _xmltvChannelDao: Lazy<XmltvChannelDao> = lazy {
    XmltvChannelDao_Impl(this)
  }

  private val _followedShowDao: Lazy<FollowedShowDao> = lazy {
    FollowedShowDao_Impl(this)
  }

  private val _favoriteTeamDao: Lazy<FavoriteTeamDao> = lazy {
    FavoriteTeamDao_Impl(this)
  }

  /**
   * Builds the delegate Room uses to create, validate and open the file. It captures this
   * database's internalInitInvalidationTracker in onOpen, so it belongs to this instance only.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 7 is the schema version. Room compares it with the version stored in the file to decide
    // whether migrations must run. The first hash must equal the value written into
    // room_master_table at the end of createAllTables. The second is an alternate hash that Room
    // also accepts when it checks the stored identity.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "598a91756c4f9835793de54a0f1f7f3c", "90c0c06adee8d446b0783cee82dd1084") {
      // Runs only when the file has no schema yet. Every statement uses IF NOT EXISTS, and each
      // index is created after the table it covers, because CREATE INDEX fails on a missing table.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The DEFAULT clauses here (0 for the three counters and 'auto' for catchupType) must
        // match the default strings given to the Column descriptions in onValidateSchema character
        // for character. For example, changing 'auto' here without changing "'auto'" there makes
        // validation report a mismatch for sources.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sources` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, `username` TEXT, `epgUrls` TEXT NOT NULL, `serverTimezone` TEXT, `position` INTEGER NOT NULL, `lastSyncEpochSec` INTEGER, `lastAttemptEpochSec` INTEGER, `lastGuideOkEpochSec` INTEGER, `lastError` TEXT, `consecutiveFailures` INTEGER NOT NULL DEFAULT 0, `timeShiftHours` INTEGER NOT NULL DEFAULT 0, `catchupOffsetHours` INTEGER NOT NULL DEFAULT 0, `catchupType` TEXT NOT NULL DEFAULT 'auto', PRIMARY KEY(`id`))")
        // catchupMode and catchupSource are declared DEFAULT NULL. The matching descriptions carry
        // the string "NULL" as their default, so dropping the clause here would also require
        // dropping it there.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`id` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `name` TEXT NOT NULL, `providerName` TEXT NOT NULL, `number` TEXT, `logoUrl` TEXT, `epgChannelId` TEXT, `catchupDays` INTEGER, `streamUrl` TEXT NOT NULL, `position` INTEGER NOT NULL, `hiddenReason` TEXT, `catchupMode` TEXT DEFAULT NULL, `catchupSource` TEXT DEFAULT NULL, PRIMARY KEY(`id`))")
        // The three channels indices are checked by name, column and ASC order during validation.
        // A renamed index counts as a schema mismatch, even if its columns stay the same.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_sourceId` ON `channels` (`sourceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_epgChannelId` ON `channels` (`epgChannelId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_position` ON `channels` (`position`)")
        // The composite key (channelId, groupName) lets one channel belong to many groups but only
        // once per group. A second insert of the same pair conflicts with the existing row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_groups` (`channelId` TEXT NOT NULL, `groupName` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`channelId`, `groupName`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_groups_groupName` ON `channel_groups` (`groupName`)")
        // id is the only key. Airings are not unique per channel and start time at the database
        // level, so two rows with different ids may describe the same slot.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `airings` (`id` TEXT NOT NULL, `channelId` TEXT NOT NULL, `title` TEXT NOT NULL, `subTitle` TEXT, `description` TEXT, `category` TEXT, `iconUrl` TEXT, `startEpochSec` INTEGER NOT NULL, `endEpochSec` INTEGER NOT NULL, `generationId` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Column order matters for this index. Queries filtering on channelId alone, or on
        // channelId plus a startEpochSec range, can use it, but a filter on startEpochSec alone
        // cannot. That case and end-time filters go through index_airings_endEpochSec only for
        // endEpochSec.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_airings_channelId_startEpochSec` ON `airings` (`channelId`, `startEpochSec`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_airings_endEpochSec` ON `airings` (`endEpochSec`)")
        // Keyed by channelId alone, so the table holds at most one coverage row per channel.
        // Writing a new generation for a channel must replace the existing row rather than add
        // one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `coverage` (`channelId` TEXT NOT NULL, `generationId` INTEGER NOT NULL, `coveredUntilEpochSec` INTEGER NOT NULL, `freshUntilEpochSec` INTEGER NOT NULL, PRIMARY KEY(`channelId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`channelId` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`channelId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recents` (`channelId` TEXT NOT NULL, `watchedAtEpochSec` INTEGER NOT NULL, PRIMARY KEY(`channelId`))")
        // The only table whose key SQLite assigns. With INTEGER PRIMARY KEY AUTOINCREMENT,
        // inserting a NULL id yields a new id larger than any used before, so ids of deleted rules
        // are not handed out again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceId` TEXT, `position` INTEGER NOT NULL, `json` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_overrides` (`channelId` TEXT NOT NULL, `epgChannelId` TEXT NOT NULL, PRIMARY KEY(`channelId`))")
        // A plain key/value store with one row per key. Both columns are NOT NULL, so an absent
        // setting is represented by a missing row, never by a NULL value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `viewer_state` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // Only id, kind, createdAtSec, startEarlySec and stopLateSec are required. The channel,
        // title, time window, localTime, durationSec, days and zone columns may all be NULL, so
        // readers must cope with any combination of them missing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_rules` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `channelId` TEXT, `title` TEXT, `startEpochSec` INTEGER, `endEpochSec` INTEGER, `localTime` TEXT, `durationSec` INTEGER, `days` TEXT, `zone` TEXT, `createdAtSec` INTEGER NOT NULL, `startEarlySec` INTEGER NOT NULL, `stopLateSec` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // deletedAtSec defaults to NULL when an insert omits it. ruleIds is NOT NULL TEXT, so a
        // recording tied to no rule still needs some stored text value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` TEXT NOT NULL, `channelId` TEXT NOT NULL, `channelName` TEXT NOT NULL, `title` TEXT NOT NULL, `startEpochSec` INTEGER NOT NULL, `endEpochSec` INTEGER NOT NULL, `status` TEXT NOT NULL, `filePath` TEXT, `sizeBytes` INTEGER NOT NULL, `ruleIds` TEXT NOT NULL, `error` TEXT, `deletedAtSec` INTEGER DEFAULT NULL, PRIMARY KEY(`id`))")
        // Indexes recordings by status so lookups by status need not scan every recording. Like
        // the channels indices, it is checked by name during validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_status` ON `recordings` (`status`)")
        // Keyed by airingId, so each airing has at most one reminder. autoSwitch is stored as an
        // INTEGER column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`airingId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `channelName` TEXT NOT NULL, `title` TEXT NOT NULL, `startEpochSec` INTEGER NOT NULL, `leadSec` INTEGER NOT NULL, `autoSwitch` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`airingId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vod_progress` (`contentId` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `lastWatchedMs` INTEGER NOT NULL, `title` TEXT NOT NULL, `sourceId` TEXT NOT NULL, PRIMARY KEY(`contentId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vod_favorites` (`contentId` TEXT NOT NULL, PRIMARY KEY(`contentId`))")
        // The composite key (sourceId, id) lets the same XMLTV channel id exist under several
        // sources without conflict, while duplicates within one source collide.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `xmltv_channels` (`sourceId` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `followed_shows` (`key` TEXT NOT NULL, `title` TEXT NOT NULL, `channelId` TEXT, `mode` TEXT NOT NULL, `createdAtSec` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_teams` (`key` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // room_master_table is Room's own bookkeeping table. It is created here but not listed in
        // dropAllTables, clearAllTables or the invalidation tracker.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed row id keeps exactly one row. Room reads this hash on
        // later opens and compares it with the hashes passed to the delegate, so the two literals
        // must stay identical.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '598a91756c4f9835793de54a0f1f7f3c')")
      }

      // Drops the eighteen entity tables when Room rebuilds the file instead of migrating it.
      // SQLite removes each table's indices along with it. room_master_table survives, and
      // createAllTables then overwrites its single row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sources`")
        connection.execSQL("DROP TABLE IF EXISTS `channels`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `airings`")
        connection.execSQL("DROP TABLE IF EXISTS `coverage`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `recents`")
        connection.execSQL("DROP TABLE IF EXISTS `rules`")
        connection.execSQL("DROP TABLE IF EXISTS `epg_overrides`")
        connection.execSQL("DROP TABLE IF EXISTS `viewer_state`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `reminders`")
        connection.execSQL("DROP TABLE IF EXISTS `vod_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `vod_favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `xmltv_channels`")
        connection.execSQL("DROP TABLE IF EXISTS `followed_shows`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_teams`")
      }

      // Nothing extra runs after the tables are first created, so the database starts with no seed
      // rows.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, not just the first. It attaches the invalidation tracker to this
      // connection so that observers of the tables listed in createInvalidationTracker are
      // notified of writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and removes Room's FTS content-sync triggers, so migration
      // statements that alter tables do not fire them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is needed after migrations; the schema check in onValidateSchema follows
      // separately.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one at a time in a fixed order and returns at the first mismatch. The
      // message names the table, its entity class, and both the expected and found descriptions.
      // Only a full pass returns a valid result, and Room rejects the open when the result is
      // invalid. For each table, the method builds the expected TableInfo from the Column,
      // ForeignKey and Index sets, then reads the real structure from the connection.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, NOT NULL flag, primary key position, default
        // value and origin. Here id is TEXT, required and first in the key. Position 0 marks a
        // column outside the key.
        _columnsSources.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("serverUrl", TableInfo.Column("serverUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // A false NOT NULL flag must pair with a column declared without NOT NULL in
        // createAllTables; username is nullable in both places.
        _columnsSources.put("username", TableInfo.Column("username", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("epgUrls", TableInfo.Column("epgUrls", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("serverTimezone", TableInfo.Column("serverTimezone", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("lastSyncEpochSec", TableInfo.Column("lastSyncEpochSec", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("lastAttemptEpochSec", TableInfo.Column("lastAttemptEpochSec",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("lastGuideOkEpochSec", TableInfo.Column("lastGuideOkEpochSec",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is the literal SQL text "0". It must equal the text after DEFAULT in the
        // CREATE statement, since both sides of the comparison carry the default as text.
        _columnsSources.put("consecutiveFailures", TableInfo.Column("consecutiveFailures",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("timeShiftHours", TableInfo.Column("timeShiftHours", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("catchupOffsetHours", TableInfo.Column("catchupOffsetHours", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // The quotes are part of the expected default because the SQL declares DEFAULT 'auto'.
        // Writing "auto" without quotes here would not match.
        _columnsSources.put("catchupType", TableInfo.Column("catchupType", "TEXT", true, 0, "'auto'",
            TableInfo.CREATED_FROM_ENTITY))
        // No table in this schema declares foreign keys, so every foreign key set stays empty. If
        // a foreign key were added to the SQL, the same key would have to be added here or
        // validation fails.
        val _foreignKeysSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // sources has no secondary indices; an index added to its CREATE statements must also be
        // added to this set.
        val _indicesSources: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSources: TableInfo = TableInfo("sources", _columnsSources, _foreignKeysSources,
            _indicesSources)
        // read inspects the live table through SQLite's schema queries and returns its columns,
        // foreign keys and indices in the same form as the expected description.
        val _existingSources: TableInfo = read(connection, "sources")
        // Any difference in columns, keys or indices between the two descriptions fails the check.
        // Changing an entity without changing the matching CREATE statement therefore stops the
        // database from opening.
        if (!_infoSources.equals(_existingSources)) {
          // trimMargin strips everything up to each leading bar. The message reads as the table
          // and entity name, then "Expected:" with the built description, a blank line, then
          // "Found:" with what the file contains.
          return RoomOpenDelegate.ValidationResult(false, """
              |sources(com.ralsavia.core.data.SourceEntity).
              | Expected:
              |""".trimMargin() + _infoSources + """
              |
              | Found:
              |""".trimMargin() + _existingSources)
        }
        // The channels check expects thirteen columns and three single-column indices, mirroring
        // the CREATE TABLE and three CREATE INDEX statements for this table.
        val _columnsChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannels.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("providerName", TableInfo.Column("providerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("number", TableInfo.Column("number", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("catchupDays", TableInfo.Column("catchupDays", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("hiddenReason", TableInfo.Column("hiddenReason", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default string "NULL" mirrors DEFAULT NULL in the SQL. A column declared nullable
        // with no DEFAULT clause would instead carry a null default here, as hiddenReason does.
        _columnsChannels.put("catchupMode", TableInfo.Column("catchupMode", "TEXT", false, 0, "NULL",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("catchupSource", TableInfo.Column("catchupSource", "TEXT", false, 0,
            "NULL", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are the index name, the unique flag (false means duplicates are
        // allowed), the columns in key order, and one sort order per column.
        _indicesChannels.add(TableInfo.Index("index_channels_sourceId", false, listOf("sourceId"),
            listOf("ASC")))
        _indicesChannels.add(TableInfo.Index("index_channels_epgChannelId", false,
            listOf("epgChannelId"), listOf("ASC")))
        _indicesChannels.add(TableInfo.Index("index_channels_position", false, listOf("position"),
            listOf("ASC")))
        val _infoChannels: TableInfo = TableInfo("channels", _columnsChannels, _foreignKeysChannels,
            _indicesChannels)
        val _existingChannels: TableInfo = read(connection, "channels")
        if (!_infoChannels.equals(_existingChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channels(com.ralsavia.core.data.ChannelEntity).
              | Expected:
              |""".trimMargin() + _infoChannels + """
              |
              | Found:
              |""".trimMargin() + _existingChannels)
        }
        // Key positions 1 and 2 give the order of the composite key, matching PRIMARY
        // KEY(`channelId`, `groupName`) in the SQL. Swapping them would count as a different key.
        val _columnsChannelGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelGroups.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // groupName is both the second key column and the sole column of its own index, so lookups
        // by group do not depend on the composite key order.
        _columnsChannelGroups.put("groupName", TableInfo.Column("groupName", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelGroups.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChannelGroups.add(TableInfo.Index("index_channel_groups_groupName", false,
            listOf("groupName"), listOf("ASC")))
        val _infoChannelGroups: TableInfo = TableInfo("channel_groups", _columnsChannelGroups,
            _foreignKeysChannelGroups, _indicesChannelGroups)
        val _existingChannelGroups: TableInfo = read(connection, "channel_groups")
        if (!_infoChannelGroups.equals(_existingChannelGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_groups(com.ralsavia.core.data.ChannelGroupEntity).
              | Expected:
              |""".trimMargin() + _infoChannelGroups + """
              |
              | Found:
              |""".trimMargin() + _existingChannelGroups)
        }
        // The airings check expects ten columns; only subTitle, description, category and iconUrl
        // may be NULL.
        val _columnsAirings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAirings.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("subTitle", TableInfo.Column("subTitle", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("description", TableInfo.Column("description", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("category", TableInfo.Column("category", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("iconUrl", TableInfo.Column("iconUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("startEpochSec", TableInfo.Column("startEpochSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("endEpochSec", TableInfo.Column("endEpochSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAirings.put("generationId", TableInfo.Column("generationId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAirings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAirings: MutableSet<TableInfo.Index> = mutableSetOf()
        // The column list and the sort list are parallel, one entry per column. Here the index
        // covers channelId then startEpochSec, both ascending, in that order.
        _indicesAirings.add(TableInfo.Index("index_airings_channelId_startEpochSec", false,
            listOf("channelId", "startEpochSec"), listOf("ASC", "ASC")))
        _indicesAirings.add(TableInfo.Index("index_airings_endEpochSec", false,
            listOf("endEpochSec"), listOf("ASC")))
        val _infoAirings: TableInfo = TableInfo("airings", _columnsAirings, _foreignKeysAirings,
            _indicesAirings)
        val _existingAirings: TableInfo = read(connection, "airings")
        if (!_infoAirings.equals(_existingAirings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |airings(com.ralsavia.core.data.AiringEntity).
              | Expected:
              |""".trimMargin() + _infoAirings + """
              |
              | Found:
              |""".trimMargin() + _existingAirings)
        }
        // coverage expects four required columns keyed by channelId, with no indices.
        val _columnsCoverage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCoverage.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCoverage.put("generationId", TableInfo.Column("generationId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoverage.put("coveredUntilEpochSec", TableInfo.Column("coveredUntilEpochSec",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoverage.put("freshUntilEpochSec", TableInfo.Column("freshUntilEpochSec", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCoverage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCoverage: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCoverage: TableInfo = TableInfo("coverage", _columnsCoverage, _foreignKeysCoverage,
            _indicesCoverage)
        val _existingCoverage: TableInfo = read(connection, "coverage")
        if (!_infoCoverage.equals(_existingCoverage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |coverage(com.ralsavia.core.data.CoverageEntity).
              | Expected:
              |""".trimMargin() + _infoCoverage + """
              |
              | Found:
              |""".trimMargin() + _existingCoverage)
        }
        // favorites and recents, below, each have a single-column key on channelId, so a channel
        // appears at most once in each.
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorites.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites,
            _foreignKeysFavorites, _indicesFavorites)
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorites(com.ralsavia.core.data.FavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        val _columnsRecents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecents.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecents.put("watchedAtEpochSec", TableInfo.Column("watchedAtEpochSec", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecents: TableInfo = TableInfo("recents", _columnsRecents, _foreignKeysRecents,
            _indicesRecents)
        val _existingRecents: TableInfo = read(connection, "recents")
        if (!_infoRecents.equals(_existingRecents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recents(com.ralsavia.core.data.RecentEntity).
              | Expected:
              |""".trimMargin() + _infoRecents + """
              |
              | Found:
              |""".trimMargin() + _existingRecents)
        }
        // id is INTEGER and first in the key, matching the AUTOINCREMENT key in the SQL. sourceId
        // is the only nullable column in rules.
        val _columnsRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("sourceId", TableInfo.Column("sourceId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRules: TableInfo = TableInfo("rules", _columnsRules, _foreignKeysRules,
            _indicesRules)
        val _existingRules: TableInfo = read(connection, "rules")
        if (!_infoRules.equals(_existingRules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rules(com.ralsavia.core.data.RuleEntity).
              | Expected:
              |""".trimMargin() + _infoRules + """
              |
              | Found:
              |""".trimMargin() + _existingRules)
        }
        // epg_overrides maps one channelId to exactly one required epgChannelId.
        val _columnsEpgOverrides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpgOverrides.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgOverrides.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgOverrides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpgOverrides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEpgOverrides: TableInfo = TableInfo("epg_overrides", _columnsEpgOverrides,
            _foreignKeysEpgOverrides, _indicesEpgOverrides)
        val _existingEpgOverrides: TableInfo = read(connection, "epg_overrides")
        if (!_infoEpgOverrides.equals(_existingEpgOverrides)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |epg_overrides(com.ralsavia.core.data.EpgOverrideEntity).
              | Expected:
              |""".trimMargin() + _infoEpgOverrides + """
              |
              | Found:
              |""".trimMargin() + _existingEpgOverrides)
        }
        // viewer_state expects exactly the two required text columns, key and value.
        val _columnsViewerState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsViewerState.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsViewerState.put("value", TableInfo.Column("value", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysViewerState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesViewerState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoViewerState: TableInfo = TableInfo("viewer_state", _columnsViewerState,
            _foreignKeysViewerState, _indicesViewerState)
        val _existingViewerState: TableInfo = read(connection, "viewer_state")
        if (!_infoViewerState.equals(_existingViewerState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |viewer_state(com.ralsavia.core.data.ViewerStateEntity).
              | Expected:
              |""".trimMargin() + _infoViewerState + """
              |
              | Found:
              |""".trimMargin() + _existingViewerState)
        }
        // The recording_rules description repeats the nullability split of its CREATE statement.
        // Making any optional field required must be changed in both places.
        val _columnsRecordingRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingRules.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("startEpochSec", TableInfo.Column("startEpochSec", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("endEpochSec", TableInfo.Column("endEpochSec", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("localTime", TableInfo.Column("localTime", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("durationSec", TableInfo.Column("durationSec", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("days", TableInfo.Column("days", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("zone", TableInfo.Column("zone", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("createdAtSec", TableInfo.Column("createdAtSec", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("startEarlySec", TableInfo.Column("startEarlySec", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRules.put("stopLateSec", TableInfo.Column("stopLateSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingRules: TableInfo = TableInfo("recording_rules", _columnsRecordingRules,
            _foreignKeysRecordingRules, _indicesRecordingRules)
        val _existingRecordingRules: TableInfo = read(connection, "recording_rules")
        if (!_infoRecordingRules.equals(_existingRecordingRules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recording_rules(com.ralsavia.core.data.RecordingRuleEntity).
              | Expected:
              |""".trimMargin() + _infoRecordingRules + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingRules)
        }
        // recordings expects twelve columns and one index on status.
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordings.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("startEpochSec", TableInfo.Column("startEpochSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("endEpochSec", TableInfo.Column("endEpochSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("filePath", TableInfo.Column("filePath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("ruleIds", TableInfo.Column("ruleIds", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // deletedAtSec is the only column in recordings with a default, the SQL text NULL.
        _columnsRecordings.put("deletedAtSec", TableInfo.Column("deletedAtSec", "INTEGER", false, 0,
            "NULL", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        // The status index is the only index expected on recordings, so any other index created on
        // this table fails validation.
        _indicesRecordings.add(TableInfo.Index("index_recordings_status", false, listOf("status"),
            listOf("ASC")))
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings,
            _foreignKeysRecordings, _indicesRecordings)
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recordings(com.ralsavia.core.data.RecordingEntity).
              | Expected:
              |""".trimMargin() + _infoRecordings + """
              |
              | Found:
              |""".trimMargin() + _existingRecordings)
        }
        // reminders expects eight required columns, with the key on airingId.
        val _columnsReminders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReminders.put("airingId", TableInfo.Column("airingId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("startEpochSec", TableInfo.Column("startEpochSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("leadSec", TableInfo.Column("leadSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("autoSwitch", TableInfo.Column("autoSwitch", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReminders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReminders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReminders: TableInfo = TableInfo("reminders", _columnsReminders,
            _foreignKeysReminders, _indicesReminders)
        val _existingReminders: TableInfo = read(connection, "reminders")
        if (!_infoReminders.equals(_existingReminders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |reminders(com.ralsavia.core.data.ReminderEntity).
              | Expected:
              |""".trimMargin() + _infoReminders + """
              |
              | Found:
              |""".trimMargin() + _existingReminders)
        }
        // Unlike the guide tables, which use epoch seconds, the positionMs, durationMs and
        // lastWatchedMs columns are named in milliseconds, and all six columns are required.
        val _columnsVodProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVodProgress.put("contentId", TableInfo.Column("contentId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodProgress.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodProgress.put("lastWatchedMs", TableInfo.Column("lastWatchedMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodProgress.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodProgress.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVodProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVodProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVodProgress: TableInfo = TableInfo("vod_progress", _columnsVodProgress,
            _foreignKeysVodProgress, _indicesVodProgress)
        val _existingVodProgress: TableInfo = read(connection, "vod_progress")
        if (!_infoVodProgress.equals(_existingVodProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vod_progress(com.ralsavia.core.data.VodProgressEntity).
              | Expected:
              |""".trimMargin() + _infoVodProgress + """
              |
              | Found:
              |""".trimMargin() + _existingVodProgress)
        }
        // vod_favorites consists of its key column alone, so a row's presence is the whole record.
        val _columnsVodFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVodFavorites.put("contentId", TableInfo.Column("contentId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVodFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVodFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVodFavorites: TableInfo = TableInfo("vod_favorites", _columnsVodFavorites,
            _foreignKeysVodFavorites, _indicesVodFavorites)
        val _existingVodFavorites: TableInfo = read(connection, "vod_favorites")
        if (!_infoVodFavorites.equals(_existingVodFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vod_favorites(com.ralsavia.core.data.VodFavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoVodFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingVodFavorites)
        }
        // sourceId is key position 1 and id is position 2, the same order as PRIMARY
        // KEY(`sourceId`, `id`) in the SQL.
        val _columnsXmltvChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsXmltvChannels.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsXmltvChannels.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsXmltvChannels.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysXmltvChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesXmltvChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoXmltvChannels: TableInfo = TableInfo("xmltv_channels", _columnsXmltvChannels,
            _foreignKeysXmltvChannels, _indicesXmltvChannels)
        val _existingXmltvChannels: TableInfo = read(connection, "xmltv_channels")
        if (!_infoXmltvChannels.equals(_existingXmltvChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |xmltv_channels(com.ralsavia.core.data.XmltvChannelEntity).
              | Expected:
              |""".trimMargin() + _infoXmltvChannels + """
              |
              | Found:
              |""".trimMargin() + _existingXmltvChannels)
        }
        // followed_shows is keyed by a text key; channelId is its only nullable column.
        val _columnsFollowedShows: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFollowedShows.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedShows.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedShows.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedShows.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedShows.put("createdAtSec", TableInfo.Column("createdAtSec", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFollowedShows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFollowedShows: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFollowedShows: TableInfo = TableInfo("followed_shows", _columnsFollowedShows,
            _foreignKeysFollowedShows, _indicesFollowedShows)
        val _existingFollowedShows: TableInfo = read(connection, "followed_shows")
        if (!_infoFollowedShows.equals(_existingFollowedShows)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |followed_shows(com.ralsavia.core.data.FollowedShowEntity).
              | Expected:
              |""".trimMargin() + _infoFollowedShows + """
              |
              | Found:
              |""".trimMargin() + _existingFollowedShows)
        }
        // favorite_teams is the last table checked. It has a text key and a required name.
        val _columnsFavoriteTeams: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteTeams.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteTeams.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteTeams: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteTeams: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavoriteTeams: TableInfo = TableInfo("favorite_teams", _columnsFavoriteTeams,
            _foreignKeysFavoriteTeams, _indicesFavoriteTeams)
        val _existingFavoriteTeams: TableInfo = read(connection, "favorite_teams")
        if (!_infoFavoriteTeams.equals(_existingFavoriteTeams)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorite_teams(com.ralsavia.core.data.FavoriteTeamEntity).
              | Expected:
              |""".trimMargin() + _infoFavoriteTeams + """
              |
              | Found:
              |""".trimMargin() + _existingFavoriteTeams)
        }
        // Reached only after all eighteen tables have matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists every entity table so writes to any of them notify observers. The shadow table map is
   * empty because no FTS tables are declared. The view map is empty because the schema defines no
   * views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sources", "channels",
        "channel_groups", "airings", "coverage", "favorites", "recents", "rules", "epg_overrides",
        "viewer_state", "recording_rules", "recordings", "reminders", "vod_progress",
        "vod_favorites", "xmltv_channels", "followed_shows", "favorite_teams")
  }

  /**
   * Deletes the rows of the eighteen tables and keeps their structure. The false argument tells
   * performClear that no foreign keys need handling. room_master_table is not listed, so the
   * identity hash stays in place after a clear.
   */
  public override fun clearAllTables() {
    super.performClear(false, "sources", "channels", "channel_groups", "airings", "coverage",
        "favorites", "recents", "rules", "epg_overrides", "viewer_state", "recording_rules",
        "recordings", "reminders", "vod_progress", "vod_favorites", "xmltv_channels",
        "followed_shows", "favorite_teams")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation requires. Room uses the
   * map to check that those converters were supplied when the database was built. Adding a DAO
   * means adding its entry here as well.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SourceDao::class, SourceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelDao::class, ChannelDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AiringDao::class, AiringDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ViewerDao::class, ViewerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingRuleDao::class, RecordingRuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReminderDao::class, ReminderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DvrGuideDao::class, DvrGuideDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VodDao::class, VodDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(XmltvChannelDao::class, XmltvChannelDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FollowedShowDao::class, FollowedShowDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteTeamDao::class, FavoriteTeamDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are required, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations. A file at an older version reaches version 7 only through
   * migrations registered on the builder, or through a rebuild via dropAllTables when that is
   * enabled.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value constructs the DAO on the first call and returns the same instance afterwards.
   * The eleven accessors below behave the same way with their own fields.
   */
  public override fun sources(): SourceDao = _sourceDao.value

  public override fun channels(): ChannelDao = _channelDao.value

  public override fun airings(): AiringDao = _airingDao.value

  public override fun viewer(): ViewerDao = _viewerDao.value

  public override fun recordingRules(): RecordingRuleDao = _recordingRuleDao.value

  public override fun recordings(): RecordingDao = _recordingDao.value

  public override fun reminders(): ReminderDao = _reminderDao.value

  public override fun dvrGuide(): DvrGuideDao = _dvrGuideDao.value

  public override fun vod(): VodDao = _vodDao.value

  public override fun xmltvChannels(): XmltvChannelDao = _xmltvChannelDao.value

  public override fun followedShows(): FollowedShowDao = _followedShowDao.value

  public override fun favoriteTeams(): FavoriteTeamDao = _favoriteTeamDao.value
}
