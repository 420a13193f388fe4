/*
 * Room table of favorite channels, keyed by channel id, each with an integer position.
 */
package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(@PrimaryKey val channelId: String, val position: Int)
