/*
 * Room row type for table recording_rules, keyed by string id; only id, kind, createdAtSec,
 * startEarlySec and stopLateSec are non-null.
 */
package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recording_rules")
data class RecordingRuleEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val channelId: String?,
    val title: String?,
    val startEpochSec: Long?,
    val endEpochSec: Long?,
    val localTime: String?,
    val durationSec: Long?,
    val days: String?,
    val zone: String?,
    val createdAtSec: Long,
    val startEarlySec: Long,
    val stopLateSec: Long,
)
