/*
 * Room row for one guide source, written by SourceRepository on add and update, whose health and
 * option columns map to and from value types.
 */
package com.ralsavia.core.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Credentials live in the vault under this id, never in a column; unset health columns default to
 * null or zero failures.
 */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val name: String,
    val serverUrl: String,
    val username: String?,
    val epgUrls: String,
    val serverTimezone: String?,
    val position: Int,
    val lastSyncEpochSec: Long?, // last SUCCESSFUL sync; null = never
    // Health/retry state, mirrors core/ingest SourceHealth 1:1.
    val lastAttemptEpochSec: Long? = null,
    val lastGuideOkEpochSec: Long? = null,
    val lastError: String? = null,
    @ColumnInfo(defaultValue = "0") val consecutiveFailures: Int = 0,
    // Per-source guide knobs, mirroring SourceOptions 1:1.
    @ColumnInfo(defaultValue = "0") val timeShiftHours: Int = 0,
    @ColumnInfo(defaultValue = "0") val catchupOffsetHours: Int = 0,
    @ColumnInfo(defaultValue = "auto") val catchupType: String = "auto",
)
