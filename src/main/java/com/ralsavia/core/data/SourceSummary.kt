package com.ralsavia.core.data

import com.ralsavia.core.ingest.SourceStatus

/** Pure-value sync snapshot per source. */
data class SourceSummary(
    val id: String,
    val kind: String,
    val name: String,
    val host: String,
    val channelCount: Int,
    val lastSyncEpochSec: Long?,
    val status: SourceStatus,
    val lastError: String?,
)
