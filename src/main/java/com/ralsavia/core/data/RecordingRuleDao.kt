/*
 * Room access to recording rules. The live stream and the one-shot list use the same ordering, and
 * writes go through upsert and delete by id.
 */
package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingRuleDao {
    /**
     * Oldest rules come first; id breaks ties.
     */
    @Query("SELECT * FROM recording_rules ORDER BY createdAtSec, id")
    fun observeAll(): Flow<List<RecordingRuleEntity>>

    /**
     * Inserts a new rule, or replaces the row that has the same id.
     */
    @Upsert
    suspend fun upsert(rule: RecordingRuleEntity)

    @Query("DELETE FROM recording_rules WHERE id = :id")
    suspend fun delete(id: String)

    /** One-shot snapshot of all rules. */
    @Query("SELECT * FROM recording_rules ORDER BY createdAtSec, id")
    suspend fun all(): List<RecordingRuleEntity>
}
