package com.ralsavia.core.model

import java.time.Instant

/**
 * What one channel shows over a stretch of the guide: `listed` (an airing,
 * possibly marked `stale`) or `gap`.
 */
sealed interface Slot {
    val channelId: ChannelId

    data class Listed(val airing: Airing, val stale: Boolean) : Slot {
        /**
         * Taken from the airing, so the slot and its airing cannot name different channels.
         */
        override val channelId: ChannelId get() = airing.channelId
    }

    /**
     * Either bound may be null.
     */
    data class Gap(
        override val channelId: ChannelId,
        val start: Instant?,
        val end: Instant?,
    ) : Slot
}
