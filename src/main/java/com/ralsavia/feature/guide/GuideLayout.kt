package com.ralsavia.feature.guide

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import java.time.Instant

/** Pure row-layout arithmetic; see [row]. */
object GuideLayout {

    /**
     * Lays out one channel's [airings] over [window]: clips them to the window,
     * sorts by start, enforces no-overlap, and fills uncovered spans with [GuideCell.Gap].
     */
    fun row(channelId: ChannelId, airings: List<Airing>, window: GuideWindow): List<GuideCell> {
        val cells = mutableListOf<GuideCell>()
        var cursor = window.start
        for (airing in airings.sortedBy { it.start }) {
            // Wholly outside the window → skip before any clipping.
            if (!airing.end.isAfter(window.start) || !airing.start.isBefore(window.end)) continue
            val start = maxOf(airing.start, window.start)
            val end = minOf(airing.end, window.end)
            if (start.isAfter(cursor)) cells.add(GuideCell.Gap(channelId, cursor, start))
            // Trims an airing that overlaps an earlier one to begin at cursor, and drops one
            // wholly covered. E.g. 10:00–11:00 then 10:30–11:30 yields 11:00–11:30.
            if (end.isAfter(maxOf(start, cursor))) {
                cells.add(GuideCell.Programme(airing, maxOf(start, cursor), end))
                cursor = end
            }
        }
        // Trailing gap; with no airings in the window, the row is a single Gap.
        if (cursor.isBefore(window.end)) cells.add(GuideCell.Gap(channelId, cursor, window.end))
        return cells
    }
}
