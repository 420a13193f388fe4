/*
 * Declares the Room database that holds the on-device guide cache and builds it with a fixed chain
 * of schema migrations. Room generates the implementations of the abstract DAO accessors, and
 * callers get the single configured instance through create. Each Migration object moves the
 * schema up one version, from 1 to 7, by adding columns, tables or an index with raw SQL. Room
 * runs them in order on open, so the SQL in each step must produce the same tables that the entity
 * classes describe at version 7.
 */
package com.ralsavia.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** On-device guide cache (Room/SQLite). */
@Database(
    entities = [
        ChannelEntity::class, ChannelGroupEntity::class, XmltvChannelEntity::class,
        AiringEntity::class, CoverageEntity::class, SourceEntity::class,
        RecordingRuleEntity::class, RecordingEntity::class, ReminderEntity::class,
        VodProgressEntity::class, VodFavoriteEntity::class,
        FollowedShowEntity::class, FavoriteTeamEntity::class,
        FavoriteEntity::class, RecentEntity::class, RuleEntity::class, EpgOverrideEntity::class,
        ViewerStateEntity::class,
    ],
    version = 7,
    exportSchema = false,
)
/**
 * Room generates the subclass that implements each DAO accessor below, and all of them share this
 * database's connection and transactions.
 */
abstract class GuideDatabase : RoomDatabase() {
    abstract fun channels(): ChannelDao
    abstract fun airings(): AiringDao
    abstract fun sources(): SourceDao
    abstract fun viewer(): ViewerDao
    abstract fun recordingRules(): RecordingRuleDao
    abstract fun recordings(): RecordingDao
    abstract fun reminders(): ReminderDao
    abstract fun vod(): VodDao
    abstract fun xmltvChannels(): XmltvChannelDao
    abstract fun followedShows(): FollowedShowDao
    abstract fun favoriteTeams(): FavoriteTeamDao
    abstract fun dvrGuide(): DvrGuideDao

    companion object {
        /**
         * Existing rows get null in the three nullable columns. SQLite only accepts a NOT NULL
         * column added by ALTER TABLE if it has a default, which is why consecutiveFailures starts
         * at 0.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sources ADD COLUMN lastAttemptEpochSec INTEGER")
                db.execSQL("ALTER TABLE sources ADD COLUMN lastGuideOkEpochSec INTEGER")
                db.execSQL("ALTER TABLE sources ADD COLUMN lastError TEXT")
                db.execSQL("ALTER TABLE sources ADD COLUMN consecutiveFailures INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Creates the recording and reminder tables. IF NOT EXISTS lets the step run even when a
         * table is already present.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `recording_rules` (" +
                        "`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `channelId` TEXT, `title` TEXT, " +
                        "`startEpochSec` INTEGER, `endEpochSec` INTEGER, `localTime` TEXT, " +
                        "`durationSec` INTEGER, `days` TEXT, `zone` TEXT, `createdAtSec` INTEGER NOT NULL, " +
                        "`startEarlySec` INTEGER NOT NULL, `stopLateSec` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `recordings` (" +
                        "`id` TEXT NOT NULL, `channelId` TEXT NOT NULL, `channelName` TEXT NOT NULL, " +
                        "`title` TEXT NOT NULL, `startEpochSec` INTEGER NOT NULL, `endEpochSec` INTEGER NOT NULL, " +
                        "`status` TEXT NOT NULL, `filePath` TEXT, `sizeBytes` INTEGER NOT NULL, " +
                        "`ruleIds` TEXT NOT NULL, `error` TEXT, PRIMARY KEY(`id`))",
                )
                // The index name follows Room's index_<table>_<column> pattern. After migrating,
                // Room checks the schema against the entities, so a different name or column would
                // fail that check.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_status` ON `recordings` (`status`)")
                // Reminders are keyed by airingId, so each airing can have at most one reminder
                // row.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reminders` (" +
                        "`airingId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `channelName` TEXT NOT NULL, " +
                        "`title` TEXT NOT NULL, `startEpochSec` INTEGER NOT NULL, `leadSec` INTEGER NOT NULL, " +
                        "`autoSwitch` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`airingId`))",
                )
            }
        }

        /**
         * Adds playback progress per content id and a one-column favorites table.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `vod_progress` (`contentId` TEXT NOT NULL, " +
                        "`positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, " +
                        "`lastWatchedMs` INTEGER NOT NULL, `title` TEXT NOT NULL, " +
                        "`sourceId` TEXT NOT NULL, PRIMARY KEY(`contentId`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `vod_favorites` (`contentId` TEXT NOT NULL, " +
                        "PRIMARY KEY(`contentId`))",
                )
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both catch-up columns stay null on existing channels until the next sync fills
                // them in.
                db.execSQL("ALTER TABLE `channels` ADD COLUMN `catchupMode` TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE `channels` ADD COLUMN `catchupSource` TEXT DEFAULT NULL")
            }
        }

        /**
         * The NOT NULL columns need defaults here. Existing sources start with no time shift, no
         * catch-up offset and catchupType 'auto'.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Per-source time shift and catch-up settings.
                db.execSQL("ALTER TABLE `sources` ADD COLUMN `timeShiftHours` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `sources` ADD COLUMN `catchupOffsetHours` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `sources` ADD COLUMN `catchupType` TEXT NOT NULL DEFAULT 'auto'")
                // XMLTV channel list per source.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `xmltv_channels` (" +
                        "`sourceId` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                        "PRIMARY KEY(`sourceId`, `id`))",
                )
            }
        }

        /**
         * The deletedAtSec column added to recordings stays null on rows that already exist.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `recordings` ADD COLUMN `deletedAtSec` INTEGER DEFAULT NULL")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `followed_shows` (" +
                        "`key` TEXT NOT NULL, `title` TEXT NOT NULL, `channelId` TEXT, " +
                        "`mode` TEXT NOT NULL, `createdAtSec` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                )
                // favorite_teams keeps only a key and a name per team.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `favorite_teams` (" +
                        "`key` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`key`))",
                )
            }
        }

        /**
         * Passing applicationContext means the database never holds a reference to an Activity. No
         * destructive fallback is configured, so if an install has a schema version with no
         * migration path to 7, Room throws when it opens the database rather than wiping it.
         */
        fun create(context: Context): GuideDatabase =
            Room.databaseBuilder(context.applicationContext, GuideDatabase::class.java, "guide.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                .build()
    }
}
