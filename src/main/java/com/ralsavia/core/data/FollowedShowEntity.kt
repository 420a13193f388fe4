/*
 * One followed show, keyed by key; channelId may be null and createdAtSec holds a Long.
 */
package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "followed_shows")
data class FollowedShowEntity(
    @PrimaryKey val key: String,
    val title: String,
    val channelId: String?,
    val mode: String,
    val createdAtSec: Long,
)
