package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Resume points for VOD content, keyed by contentId.
 */
@Entity(tableName = "vod_progress")
data class VodProgressEntity(
    @PrimaryKey val contentId: String,
    /** Resume position, ms. */
    val positionMs: Long,
    /** Last-known media duration, ms. */
    val durationMs: Long,
    /** Epoch millis of the last watch; descending = Continue order. */
    val lastWatchedMs: Long,
    val title: String,
    val sourceId: String,
)
