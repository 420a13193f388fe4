package com.ralsavia.core.ingest

/** A live channel: which the Xtream API calls a "stream". */
data class XtreamLiveStream(
    val streamId: Long,
    val number: String?,
    val name: String,
    val icon: String?,
    val epgChannelId: String?,
    val categoryIds: List<String>,
    /** Days of catch-up ("archive") the server advertises for this channel. */
    val archiveDays: Int,
)
