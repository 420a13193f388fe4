package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Favorite VOD titles, keyed by contentId. */
@Entity(tableName = "vod_favorite")
data class VodFavoriteEntity(
    @PrimaryKey val contentId: String,
)
