package com.ralsavia.core.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Status is stored as text, as a RecordingStatus name. setStarted matches the literal 'Scheduled', so
 * status values must use that exact spelling.
 */
@Entity(tableName = "recordings", indices = [Index("status")])
data class RecordingEntity(
    @PrimaryKey val id: String,
    val channelId: String,
    val channelName: String,
    val title: String,
    val startEpochSec: Long,
    val endEpochSec: Long,
    val status: String,
    val filePath: String?,
    val sizeBytes: Long,
    val ruleIds: String,
    val error: String?,
    @ColumnInfo(defaultValue = "NULL") val deletedAtSec: Long? = null,  // soft delete: trash timestamp, null = live
)
