package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Day navigation for the guide's time axis.
 *
 * Every offset is measured in minutes from the view's base start.
 */
object GuideDayJump {

    const val DAY_MINUTES = 1440L

    /**
     * The offset one jump in [direction] away from [current] should move to.
     *
     * A zero [direction], or missing data bounds, leaves the offset unchanged.
     * A whole day is tried first; if the window it lands on has no overlap with
     * the guide data, a single window length is tried instead. If neither
     * overlaps, the offset does not move.
     */
    fun nextOffset(
        current: Long,
        direction: Int,
        baseStart: Instant,
        windowMinutes: Long,
        dataStart: Instant?,
        dataEnd: Instant?,
    ): Long {
        if (dataStart == null || dataEnd == null) return current
        if (direction == 0) return current
        // Only the sign of direction matters, so a direction of 5 still moves a single step.
        val dir = if (direction > 0) 1 else -1
        // The whole day is tried before one window length, so near a data edge a jump falls back
        // to the shorter move.
        for (step in listOf(DAY_MINUTES, windowMinutes)) {
            val candidate = current + dir * step
            val start = baseStart.plus(Duration.ofMinutes(candidate))
            val end = start.plus(Duration.ofMinutes(windowMinutes))
            // Overlap is strict on both sides: a window ending exactly at dataStart, or starting
            // exactly at dataEnd, does not count.
            if (start.isBefore(dataEnd) && end.isAfter(dataStart)) return candidate
        }
        return current
    }

    /**
     * The day a window *starts* on, as a label: "Today", "Tomorrow" or
     * "Yesterday", otherwise something like "Wed 24 Jul".
     */
    fun dayLabel(windowStart: Instant, now: Instant, zone: ZoneId): String {
        val day = windowStart.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        // Counts calendar days in zone rather than 24-hour spans, so 23:30 to 00:10 the next day
        // is still "Tomorrow".
        return when (ChronoUnit.DAYS.between(today, day)) {
            0L -> "Today"
            1L -> "Tomorrow"
            -1L -> "Yesterday"
            else -> DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH).format(day)
        }
    }
}
