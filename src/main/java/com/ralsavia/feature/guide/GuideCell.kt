package com.ralsavia.feature.guide

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import java.time.Duration
import java.time.Instant

/** A laid-out EPG cell: either real programme content or a filler [Gap]. */
sealed interface GuideCell {
    /**
     * Cells from GuideLayout.row never overlap and tile the window, each end equalling the next
     * start.
     */
    val start: Instant
    val end: Instant

    /** Length of the cell in whole minutes. */
    val durationMinutes: Long get() = Duration.between(start, end).toMinutes()

    data class Programme(
        val airing: Airing,
        override val start: Instant,
        override val end: Instant,
    ) : GuideCell

    data class Gap(
        val channelId: ChannelId,
        override val start: Instant,
        override val end: Instant,
    ) : GuideCell
}
