package com.ralsavia.core.model

import java.time.Instant

/** A logged recording, for the list's history/status (JVM-safe; file path is a plain string). */
data class Recording(
    val id: String,
    val channelId: ChannelId,
    val channelName: String,
    val title: String,
    val start: Instant,
    val end: Instant,
    val status: RecordingStatus,
    val filePath: String? = null,
    val sizeBytes: Long = 0,
    val error: String? = null,
    /** Non-null = soft-deleted into the Trash at this instant (purged after the window). */
    val deletedAt: Instant? = null,
)
