package com.ralsavia.feature.guide

import java.time.Duration
import java.time.Instant

/** The span of time the guide grid shows, from [start] (inclusive) to [end] (exclusive). */
data class GuideWindow(val start: Instant, val end: Instant) {

    /** Length of the window in whole minutes. */
    val minutes: Long get() = Duration.between(start, end).toMinutes()

    companion object {
        private const val SLOT_SECONDS = 30 * 60L

        /** Half-hour slots shown before the slot that holds `now`. */
        private const val SLOTS_BEFORE = 4

        /**
         * [slots] half-hour slots aligned to the half hour, starting [SLOTS_BEFORE] slots before
         * the one holding [now]; the window stays the same until `now` enters the next slot.
         */
        fun around(now: Instant, slots: Int): GuideWindow {
            val slotStart = now.epochSecond - Math.floorMod(now.epochSecond, SLOT_SECONDS)
            val start = Instant.ofEpochSecond(slotStart - SLOTS_BEFORE * SLOT_SECONDS)
            return GuideWindow(start, start.plusSeconds(slots * SLOT_SECONDS))
        }
    }
}
