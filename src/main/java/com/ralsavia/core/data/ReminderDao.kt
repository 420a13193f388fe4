/*
 * Room query set for the reminders table: rows are written by upsert, read in startEpochSec order
 * as a one-shot list or a live Flow, and looked up or removed by airingId.
 */
package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderDao {

    @Upsert
    suspend fun upsert(reminder: ReminderEntity)

    @Query("SELECT * FROM reminders ORDER BY startEpochSec")
    fun observeAll(): Flow<List<ReminderEntity>>

    @Query("SELECT * FROM reminders ORDER BY startEpochSec")
    suspend fun all(): List<ReminderEntity>

    /**
     * Yields null when no row has this airingId.
     */
    @Query("SELECT * FROM reminders WHERE airingId = :airingId")
    suspend fun get(airingId: String): ReminderEntity?

    @Query("DELETE FROM reminders WHERE airingId = :airingId")
    suspend fun delete(airingId: String)
}
