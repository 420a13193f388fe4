/*
 * Room DAO for viewer-side state: favorite channels, recently watched channels, a string key-value
 * store, ordered rules and per-channel EPG overrides. Favorites and recents are read as Flows that
 * emit again whenever their table changes, while the other reads are one-shot suspend calls. Rules
 * keep their order in a position column, so a caller appends a rule by taking nextRulePosition
 * first and storing it on the new row before addRule.
 */
package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ViewerDao {
    /**
     * REPLACE deletes any row whose key conflicts and inserts this one, so re-adding does not
     * fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE channelId = :channelId")
    suspend fun removeFavorite(channelId: String)

    @Query("SELECT * FROM favorites ORDER BY position")
    fun observeFavorites(): Flow<List<FavoriteEntity>>

    /** Re-tuning a channel bumps it to the top of Recent. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun touchRecent(recent: RecentEntity)

    /**
     * Most recently watched first. Callers get 20 rows unless they pass a limit.
     */
    @Query("SELECT * FROM recents ORDER BY watchedAtEpochSec DESC LIMIT :limit")
    fun observeRecents(limit: Int = 20): Flow<List<RecentEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(state: ViewerStateEntity)

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT value FROM viewer_state WHERE `key` = :key")
    suspend fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addRule(rule: RuleEntity): Long

    @Query("SELECT * FROM rules ORDER BY position")
    suspend fun allRules(): List<RuleEntity>

    /**
     * A rule with a null sourceId applies to every source, so rules("a") returns the global rules
     * plus those for "a", together in one position order.
     */
    @Query("SELECT * FROM rules WHERE sourceId IS NULL OR sourceId = :sourceId ORDER BY position")
    suspend fun rules(sourceId: String): List<RuleEntity>

    /**
     * MAX over an empty table is NULL, which COALESCE turns into -1, giving 0. With positions 0 to
     * 4 stored, the result is 5.
     */
    @Query("SELECT COALESCE(MAX(position), -1) + 1 FROM rules")
    suspend fun nextRulePosition(): Int

    @Query("DELETE FROM rules WHERE id = :id")
    suspend fun deleteRule(id: Long)

    /** Overrides are keyed by channelId, so REPLACE keeps one override per channel. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putEpgOverride(override: EpgOverrideEntity)

    @Query("SELECT * FROM epg_overrides")
    suspend fun epgOverrides(): List<EpgOverrideEntity>

    @Query("DELETE FROM epg_overrides WHERE channelId = :channelId")
    suspend fun deleteEpgOverride(channelId: String)
}
