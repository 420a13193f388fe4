package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/**
 * A recently watched channel and when it was watched.
 */
data class RecentChannel(
    val id: ChannelId,
    val name: String,
    /** Display number. */
    val number: String?,
    val logoUrl: String?,
    val watchedMs: Long,
)
