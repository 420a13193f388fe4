/*
 * Room row for one scheduled airing on a channel, with its start and end in epoch seconds. The
 * composite index serves per-channel time lookups, and the end index serves window and pruning
 * filters.
 */
package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Plain rows: title search uses SQL `instr(lower(...))` in [AiringDao].
 */
@Entity(
    tableName = "airings",
    indices = [
        Index("channelId", "startEpochSec"),
        Index("endEpochSec"),
    ],
)
data class AiringEntity(
    @PrimaryKey val id: String,
    val channelId: String,
    val title: String,
    val subTitle: String?,
    val description: String?,
    val category: String?,
    val iconUrl: String?,
    val startEpochSec: Long,
    val endEpochSec: Long,
    val generationId: Long,
)
