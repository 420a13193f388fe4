package com.ralsavia.core.data

import androidx.room.Entity

/**
 * Guide coverage per channel, one row per channel whatever its generation.
 */
@Entity(tableName = "coverage", primaryKeys = ["channelId"])
data class CoverageEntity(
    val channelId: String,
    val generationId: Long,
    val coveredUntilEpochSec: Long,
    val freshUntilEpochSec: Long,
)
