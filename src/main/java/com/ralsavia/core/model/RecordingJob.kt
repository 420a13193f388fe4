package com.ralsavia.core.model

import java.time.Instant

/** A concrete recording to schedule (pure JVM). */
data class RecordingJob(
    val id: String,
    val channelId: ChannelId,
    val title: String,
    val start: Instant,
    val end: Instant,
    /** Ids of the rules that wanted this. */
    val ruleIds: List<String>,
) {
    /** Real overlap (recordings that merely touch are fine). */
    fun overlaps(other: RecordingJob): Boolean =
        start.isBefore(other.end) && other.start.isBefore(end)
}
