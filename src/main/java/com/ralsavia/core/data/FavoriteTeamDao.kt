package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteTeamDao {
    /**
     * Room re-emits the full list on every table change, by name ignoring case.
     */
    @Query("SELECT * FROM favorite_teams ORDER BY name COLLATE NOCASE") fun observeAll(): Flow<List<FavoriteTeamEntity>>
    @Upsert suspend fun upsert(team: FavoriteTeamEntity)
    /**
     * An unknown key deletes nothing.
     */
    @Query("DELETE FROM favorite_teams WHERE `key` = :key") suspend fun delete(key: String)
}
