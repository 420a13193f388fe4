/*
 * Keeps one row per channel, with its last watch time in epoch seconds.
 */
package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recents")
data class RecentEntity(
    @PrimaryKey val channelId: String,
    val watchedAtEpochSec: Long,
)
