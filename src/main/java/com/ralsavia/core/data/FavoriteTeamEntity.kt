/*
 * One row of favorite_teams: key is the primary key and name the shown text.
 */
package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_teams")
data class FavoriteTeamEntity(
    @PrimaryKey val key: String,
    val name: String,                     // display name
)
