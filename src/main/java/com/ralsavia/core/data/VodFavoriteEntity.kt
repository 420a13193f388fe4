package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Favorite VOD titles, keyed by contentId. */
@Entity(tableName = "vod_favorites")
data class VodFavoriteEntity(
    @PrimaryKey val contentId: String,
)
