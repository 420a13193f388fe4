package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingDao {
    /**
     * Newest start time first.
     */
    @Query("SELECT * FROM recordings ORDER BY startEpochSec DESC")
    fun observeAll(): Flow<List<RecordingEntity>>

    /**
     * Replaces every column of an existing row with the same id.
     */
    @Upsert
    suspend fun upsert(recording: RecordingEntity)

    /** Inserts unless a row with this id already exists; returns -1 when skipped. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(recording: RecordingEntity): Long

    @Query("SELECT * FROM recordings WHERE id = :id")
    suspend fun get(id: String): RecordingEntity?

    @Query("UPDATE recordings SET status = :status, error = :error WHERE id = :id")
    suspend fun setStatus(id: String, status: String, error: String?)

    /** Only promotes a recording that is still scheduled. */
    @Query("UPDATE recordings SET status = :status, filePath = :filePath, error = NULL WHERE id = :id AND status = 'Scheduled'")
    suspend fun setStarted(id: String, status: String, filePath: String)

    @Query("UPDATE recordings SET sizeBytes = :sizeBytes WHERE id = :id")
    suspend fun setSize(id: String, sizeBytes: Long)

    /**
     * Removes the row outright. Use setDeleted to move it to the trash.
     */
    @Query("DELETE FROM recordings WHERE id = :id")
    suspend fun delete(id: String)

    /** One-shot list of everything in the trash. */
    @Query("SELECT * FROM recordings WHERE deletedAtSec IS NOT NULL")
    suspend fun trashed(): List<RecordingEntity>

    /**
     * COALESCE returns 0 instead of null on an empty table. The sum also counts trashed rows,
     * since there is no deletedAtSec filter.
     */
    @Query("SELECT COALESCE(SUM(sizeBytes), 0) FROM recordings WHERE status IN ('Done', 'Recording')")
    fun observeUsedBytes(): Flow<Long>

    /** Soft delete: sets or clears the trash timestamp. */
    @Query("UPDATE recordings SET deletedAtSec = :at WHERE id = :id")
    suspend fun setDeleted(id: String, at: Long?)

    /** Everything currently in the trash, live-updating. */
    @Query("SELECT * FROM recordings WHERE deletedAtSec IS NOT NULL ORDER BY deletedAtSec DESC")
    fun observeTrashed(): Flow<List<RecordingEntity>>

    /** All recordings, as a one-shot snapshot. */
    @Query("SELECT * FROM recordings ORDER BY startEpochSec")
    suspend fun all(): List<RecordingEntity>
}
