package com.ralsavia.feature.channels

import com.ralsavia.core.ingest.CatchupType

/** Snapshot of the playlist being edited. */
data class PlaylistEdit(
    val name: String,
    val server: String,
    val username: String?,
    val password: String?,
    val epgUrls: List<String>,
    val timeShiftHours: Int,
    val catchupOffsetHours: Int,
    val catchupType: CatchupType,
)
