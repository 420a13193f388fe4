package com.ralsavia.core.data

/**
 * Hour knobs are stored raw and clamped only when options() reads them; catchupType stays a code
 * string until CatchupType.fromCode parses it.
 */
data class SourceEntity(
    val id: String,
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
    val consecutiveFailures: Int = 0,
    // Per-source guide knobs, mirroring SourceOptions 1:1.
    val timeShiftHours: Int = 0,
    val catchupOffsetHours: Int = 0,
    val catchupType: String = "auto",
)
