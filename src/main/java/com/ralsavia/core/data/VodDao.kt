/*
 * Room DAO for VOD resume points and favorite titles. Progress rows come newest-watched first, and
 * favorites are exposed only as contentId strings.
 */
package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VodDao {
    /**
     * In SQLite a negative limit means no upper bound, while 0 yields an empty list.
     */
    @Query("SELECT * FROM vod_progress ORDER BY lastWatchedMs DESC LIMIT :limit")
    fun observeProgress(limit: Int): Flow<List<VodProgressEntity>>

    @Query("SELECT * FROM vod_progress WHERE contentId = :contentId")
    suspend fun progress(contentId: String): VodProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProgress(row: VodProgressEntity)

    @Query("SELECT contentId FROM vod_favorites")
    fun observeFavorites(): Flow<List<String>>

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM vod_favorites WHERE contentId = :contentId)")
    suspend fun isFavorite(contentId: String): Boolean

    /** IGNORE = no-op when already a favorite. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addFavorite(row: VodFavoriteEntity): Long

    /**
     * Deleting a contentId that is not stored removes nothing and does not throw.
     */
    @Query("DELETE FROM vod_favorites WHERE contentId = :contentId")
    suspend fun removeFavorite(contentId: String)

    @Query("DELETE FROM vod_progress WHERE contentId = :contentId")
    suspend fun deleteProgress(contentId: String)  // drop one resume point
}
