package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    @Query("SELECT * FROM channels WHERE hiddenReason IS NULL ORDER BY position")
    fun observeVisible(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels ORDER BY position")
    suspend fun all(): List<ChannelEntity>

    @Query("SELECT * FROM channels ORDER BY position")
    fun observeAll(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun get(id: String): ChannelEntity?

    @Query("DELETE FROM channels WHERE sourceId = :sourceId")
    suspend fun deleteForSource(sourceId: String)

    /** A null id clears the mapping. */
    @Query("UPDATE channels SET epgChannelId = :epgChannelId WHERE id = :id")
    suspend fun setEpgChannelId(id: String, epgChannelId: String?)

    /**
     * A non-null reason hides; observeVisible drops any row with a non-null reason. A null reason
     * shows the rows again. An empty id list matches nothing.
     */
    @Query("UPDATE channels SET hiddenReason = :reason WHERE id IN (:ids)")
    suspend fun setHiddenReason(ids: List<String>, reason: String?)

    /**
     * REPLACE deletes any row with the same primary key and inserts the new one, so no field of
     * the old row survives.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<ChannelEntity>)

    // ── Groups and membership ────────────────────────────────────────────────

    @Query("SELECT * FROM channel_groups ORDER BY position, groupName")
    suspend fun allGroups(): List<ChannelGroupEntity>

    /**
     * Ties on position fall back to name, which keeps the order stable between emissions.
     */
    @Query("SELECT * FROM channel_groups ORDER BY position, groupName")
    fun observeGroups(): Flow<List<ChannelGroupEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<ChannelGroupEntity>)

    @Query("DELETE FROM channel_groups WHERE channelId IN (SELECT id FROM channels WHERE sourceId = :sourceId)")
    suspend fun deleteGroupsForSource(sourceId: String)

    @Query("DELETE FROM channel_groups WHERE channelId = :channelId")
    suspend fun deleteGroupsOfChannel(channelId: String)

    @Query(
        "UPDATE channels SET hiddenReason = NULL WHERE hiddenReason = :reason AND id IN " +
            "(SELECT channelId FROM channel_groups WHERE groupName = :group COLLATE NOCASE)",
    )
    suspend fun unhideGroup(group: String, reason: String)

    @Query("UPDATE OR IGNORE channel_groups SET groupName = :newName WHERE groupName = :oldName")
    suspend fun renameGroupRows(oldName: String, newName: String)

    @Query("DELETE FROM channel_groups WHERE groupName = :oldName")
    suspend fun deleteGroupRows(oldName: String)

    /** Moves rows from [oldName] to [newName], then removes whatever is left under [oldName]. */
    @Transaction
    suspend fun renameGroup(oldName: String, newName: String) {
        renameGroupRows(oldName, newName)
        // Runs in the same transaction as the rename, so readers see either the old name or the
        // new one.
        deleteGroupRows(oldName)
    }

    /** Manual channel rename — edits the row in place, keeps the id and everything keyed by it. */
    @Query("UPDATE channels SET name = :name WHERE id = :id")
    suspend fun setName(id: String, name: String)

    /** Persist one channel's list position. */
    @Query("UPDATE channels SET position = :position WHERE id = :id")
    suspend fun setPosition(id: String, position: Int)

    /** Persist the group sort position of all of one channel's memberships. */
    @Query("UPDATE channel_groups SET position = :position WHERE channelId = :channelId")
    suspend fun setGroupPosition(channelId: String, position: Int)

    /** Atomic: a channel drop is never visible without its group membership. */
    @Transaction
    suspend fun replaceLineup(
        sourceId: String,
        channels: List<ChannelEntity>,
        groups: List<ChannelGroupEntity>,
    ) {
        // The deletes and inserts share one transaction, so a Flow collector never sees this
        // source with no channels or without its groups.
        deleteGroupsForSource(sourceId)
        deleteForSource(sourceId)
        insertChannels(channels)
        insertGroups(groups)
    }
}
