package com.ralsavia.core.model

import java.time.Instant

/**
 * One scheduled programme on a channel (EPG row). [start] is inclusive, [end]
 * is exclusive, so a programme that ends exactly when another begins does not
 * count as overlapping.
 *
 * The non-empty, forward-in-time range is checked on construction, so
 * everything downstream can take that invariant for granted.
 */
data class Airing(
    val id: String,
    val channelId: ChannelId,
    val title: String,
    val start: Instant,
    val end: Instant,
    /** Optional synopsis. */
    val description: String? = null,
) {
    init {
        require(end.isAfter(start)) { "Airing $id must end after it starts" }
    }

    /**
     * Holds at start itself but not at end, matching the half-open range.
     */
    fun covers(at: Instant): Boolean = !at.isBefore(start) && at.isBefore(end)

    /**
     * Strict comparisons keep ranges half-open, so 10:00–11:00 and 11:00–12:00 do not overlap.
     */
    infix fun overlaps(other: Airing): Boolean = start.isBefore(other.end) && other.start.isBefore(end)
}
