package com.ralsavia.core.ingest

/**
 * A recording that can be resumed from [positionMs].
 */
data class RecordingResume(
    val recordingId: String,
    val title: String,
    val channelName: String,
    val positionMs: Long,
    val durationMs: Long,
    val lastWatchedMs: Long,
)
