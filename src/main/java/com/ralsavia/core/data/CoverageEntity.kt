package com.ralsavia.core.data

import androidx.room.Entity

/**
 * Guide coverage per channel, keyed by (channel, generation).
 */
@Entity(tableName = "source_coverage", primaryKeys = ["channelId", "generationId"])
data class CoverageEntity(
    val channelId: String,
    val generationId: Long,
    val coveredUntilEpochSec: Long,
    val freshUntilEpochSec: Long,
)
