package com.ralsavia.core.model

import java.time.Instant

/**
 * One channel's coverage: its airings, sorted by start, and coverage bookkeeping.
 */
public data class ChannelCoverage(
    val channelId: ChannelId,
    val airings: List<Airing>,
    /** Deadline after which this channel's coverage counts as stale. */
    val freshnessDeadline: Instant,
    /** End of the retained coverage. */
    val retainedCoverageEnd: Instant,
) {
    init {
        // Every airing must belong to this channel, or construction throws.
        require(airings.all { it.channelId == channelId }) {
            "Coverage for $channelId holds another channel's airing"
        }
        // Equal starts are allowed; empty and single-airing lists always pass.
        require(airings.zipWithNext().all { (a, b) -> !a.start.isAfter(b.start) }) {
            "Airings must be sorted by start"
        }
    }
}
