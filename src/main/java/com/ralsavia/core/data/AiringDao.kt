/*
 * Room access to stored airings and their coverage rows. The Flow queries re-emit when the tables
 * change, point lookups answer current, next and title-search requests, and publish swaps in new
 * airings in one transaction.
 */
package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface AiringDao {
    /**
     * An airing is included if it runs during any part of the window [fromSec, toSec). For a
     * window of 100..200, an airing of 50..100 is left out and one of 50..101 is kept.
     */
    @Query("SELECT * FROM airings WHERE startEpochSec < :toSec AND endEpochSec > :fromSec ORDER BY channelId, startEpochSec")
    fun observeAllInWindow(fromSec: Long, toSec: Long): Flow<List<AiringEntity>>

    @Query(
        """SELECT * FROM airings WHERE channelId IN (:channelIds) AND startEpochSec < :toSec AND endEpochSec > :fromSec
       ORDER BY startEpochSec""",
    )
    fun observeWindow(channelIds: List<String>, fromSec: Long, toSec: Long): Flow<List<AiringEntity>>

    @Query("SELECT * FROM coverage")
    fun observeCoverage(): Flow<List<CoverageEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(airings: List<AiringEntity>)

    @Query("DELETE FROM airings WHERE channelId IN (:channelIds)")
    suspend fun deleteForChannels(channelIds: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCoverage(coverage: List<CoverageEntity>)

    /** Replaces the airings of the accepted channels in chunks, then stores the coverage. */
    @Transaction
    suspend fun publish(accepted: Map<String, List<AiringEntity>>, coverage: List<CoverageEntity>) {
        // Every accepted channel is deleted first, so a channel mapped to an empty list ends with
        // no airings. Ids go into the IN list 500 at a time.
        accepted.keys.toList().chunked(500).forEach { ids -> deleteForChannels(ids) }
        accepted.values.flatten().chunked(1000).forEach { rows -> insert(rows) }
        // Because this runs inside the transaction, observers never see a channel emptied between
        // the delete and the insert.
        upsertCoverage(coverage)
    }

    /**
     * The range is half-open, so at a boundary second this returns the airing that starts there,
     * not the one that ends there.
     */
    @Query("SELECT * FROM airings WHERE channelId = :channelId AND startEpochSec <= :atSec AND endEpochSec > :atSec LIMIT 1")
    suspend fun at(channelId: String, atSec: Long): AiringEntity?

    @Query("SELECT * FROM airings WHERE channelId = :channelId AND startEpochSec >= :atSec ORDER BY startEpochSec LIMIT :limit")
    suspend fun next(channelId: String, atSec: Long, limit: Int = 1): List<AiringEntity>

    /** Case-insensitive title matching is done in SQLite. */
    @Query(
        """SELECT * FROM airings WHERE instr(lower(title), lower(:query)) > 0 AND endEpochSec > :afterSec
       ORDER BY startEpochSec LIMIT 25""",
    )
    suspend fun search(query: String, afterSec: Long): List<AiringEntity>

    /**
     * The comparison is strict, so an airing whose end equals beforeSec is kept.
     */
    @Query("DELETE FROM airings WHERE endEpochSec < :beforeSec")
    suspend fun deleteEndedBefore(beforeSec: Long)
}
