/*
 * Room data access for the sources table and for each source's rows in related tables. Reads come
 * either as one-off suspend queries or as Flows that Room re-emits whenever the queried tables
 * change. purge() runs all per-table deletes in one transaction, so a failure rolls every delete
 * back and observers see the whole removal at once. Tables linked to channels are cleared through
 * a subquery on channels, which is why channel rows are deleted after them.
 */
package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SourceDao {

    /**
     * With REPLACE, an existing row that conflicts on a unique key is removed and the new one
     * inserted, so the same call both adds and updates a source.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(source: SourceEntity)

    @Query("DELETE FROM sources WHERE id = :id")
    abstract suspend fun delete(id: String)

    @Query("SELECT * FROM sources ORDER BY position")
    abstract fun observeAll(): kotlinx.coroutines.flow.Flow<List<SourceEntity>>

    @Query("SELECT * FROM sources ORDER BY position")
    abstract suspend fun all(): List<SourceEntity>

    /** Stored channel count per source. */
    @Query("SELECT sourceId, COUNT(*) AS count FROM channels GROUP BY sourceId")
    abstract fun observeChannelCounts(): kotlinx.coroutines.flow.Flow<List<SourceChannelCount>>

    /** Stored channel count of one source. */
    @Query("SELECT COUNT(*) FROM channels WHERE sourceId = :sourceId")
    abstract suspend fun channelCount(sourceId: String): Int

    @Query("SELECT * FROM sources WHERE id = :id")
    abstract suspend fun get(id: String): SourceEntity?

    // Cleanup helpers: remove a source's rows from each table, used by purge().
    @Query("DELETE FROM airings WHERE channelId IN (SELECT id FROM channels WHERE sourceId = :sourceId)")
    abstract suspend fun deleteAiringsOf(sourceId: String)

    @Query("DELETE FROM coverage WHERE channelId IN (SELECT id FROM channels WHERE sourceId = :sourceId)")
    abstract suspend fun deleteCoverageOf(sourceId: String)

    @Query("DELETE FROM favorites WHERE channelId IN (SELECT id FROM channels WHERE sourceId = :sourceId)")
    abstract suspend fun deleteFavoritesOf(sourceId: String)

    @Query("DELETE FROM recents WHERE channelId IN (SELECT id FROM channels WHERE sourceId = :sourceId)")
    abstract suspend fun deleteRecentsOf(sourceId: String)

    @Query("DELETE FROM epg_overrides WHERE channelId IN (SELECT id FROM channels WHERE sourceId = :sourceId)")
    abstract suspend fun deleteOverridesOf(sourceId: String)

    @Query("DELETE FROM channel_groups WHERE channelId IN (SELECT id FROM channels WHERE sourceId = :sourceId)")
    abstract suspend fun deleteGroupsOf(sourceId: String)

    @Query("DELETE FROM channels WHERE sourceId = :sourceId")
    abstract suspend fun deleteChannelsOf(sourceId: String)

    @Query("DELETE FROM rules WHERE sourceId = :sourceId")
    abstract suspend fun deleteRulesOf(sourceId: String)

    /** The source's raw XMLTV channel rows. */
    @Query("DELETE FROM xmltv_channels WHERE sourceId = :sourceId")
    abstract suspend fun deleteXmltvChannelsOf(sourceId: String)

    /** Removes every row tied to the source, then the source row itself. */
    @Transaction
    open suspend fun purge(sourceId: String) {
        // These deletes find their rows through the source's channels, so they must run while
        // those channel rows still exist.
        deleteAiringsOf(sourceId); deleteCoverageOf(sourceId)
        deleteFavoritesOf(sourceId); deleteRecentsOf(sourceId)
        // deleteChannelsOf comes after the channel-linked tables; if it ran earlier, their
        // subqueries would match nothing and leave rows behind.
        deleteOverridesOf(sourceId); deleteGroupsOf(sourceId); deleteChannelsOf(sourceId)
        deleteRulesOf(sourceId); deleteXmltvChannelsOf(sourceId)
        // The source row is removed last, once nothing tied to it remains.
        delete(sourceId)
    }

    /** Next free `position` slot for a newly added source (max+1, starting at 0). */
    @Query("SELECT COALESCE(MAX(position), -1) + 1 FROM sources")
    abstract suspend fun nextPosition(): Int
}
