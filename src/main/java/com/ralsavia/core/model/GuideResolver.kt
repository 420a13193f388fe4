package com.ralsavia.core.model

import java.time.Instant

/**
 * Resolves what occupies an instant on a channel: a listed airing or a gap,
 * bounded by the retained coverage end.
 */
object GuideResolver {
    /**
     * The slot occupying [at] in [coverage]: a matching airing, or the gap
     * around the instant up to the next airing — clamped to the coverage end
     * when the instant lies past it. The gap is never filled with a programme.
     */
    fun slotAt(coverage: ChannelCoverage?, channelId: ChannelId, at: Instant, now: Instant): Slot {
        if (coverage == null) return Slot.Gap(channelId, null, null)
        // Airings starting at or after the retained coverage end are ignored, even as gap bounds.
        val usable = coverage.airings.filter { it.start.isBefore(coverage.retainedCoverageEnd) }
        val hit = usable.firstOrNull { it.covers(at) }
        // An airing that covers the instant is still reported as a gap once the instant reaches
        // the coverage end.
        if (hit != null && at.isBefore(coverage.retainedCoverageEnd)) {
            return Slot.Listed(hit, stale = now.isAfter(coverage.freshnessDeadline))
        }
        val previousEnd: Instant? =
            usable.filter { !it.end.isAfter(at) }.maxOfOrNull { minOf(it.end, coverage.retainedCoverageEnd) }
        val gapStart: Instant? = if (!at.isBefore(coverage.retainedCoverageEnd)) {
            // previousEnd is already clamped to the coverage end, so here the gap always starts at
            // the coverage end.
            maxOf(previousEnd ?: coverage.retainedCoverageEnd, coverage.retainedCoverageEnd)
        } else {
            previousEnd
        }
        val nextStart: Instant? = usable.filter { it.start.isAfter(at) }.minOfOrNull { it.start }
        return Slot.Gap(channelId, gapStart, nextStart)
    }

}
