/*
 * Declares the Room queries over followed_shows: upsert and delete by key, plus a title-sorted
 * list that is either observed as a Flow or read once.
 */
package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface FollowedShowDao {
    @Upsert
    suspend fun upsert(show: FollowedShowEntity)

    @Query("SELECT * FROM followed_shows ORDER BY title COLLATE NOCASE")
    fun observeAll(): Flow<List<FollowedShowEntity>>

    @Query("SELECT * FROM followed_shows ORDER BY title COLLATE NOCASE")
    suspend fun all(): List<FollowedShowEntity>

    @Query("DELETE FROM followed_shows WHERE `key` = :key")
    suspend fun delete(key: String)
}
