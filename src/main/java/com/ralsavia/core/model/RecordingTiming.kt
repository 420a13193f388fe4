package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant

/**
 * Pure timekeeping for a recording: padding and remaining/alarm math. No Android
 * types, so it's JVM-testable.
 */
object RecordingTiming {
    /** The instant recording actually starts, given padding before the slot. */
    fun paddedStart(start: Instant, early: Duration): Instant = start.minus(early)

    /** The instant recording actually stops, given padding after the slot. */
    fun paddedEnd(end: Instant, late: Duration): Instant = end.plus(late)

    /** Time left until the recording's end; non-negative (zero once over). */
    fun remaining(now: Instant, end: Instant): Duration =
        if (now.isBefore(end)) Duration.between(now, end) else Duration.ZERO

    /**
     * The instant to arm the start alarm: the start, but never earlier than
     * [minLead] after [now].
     */
    fun alarmAt(start: Instant, now: Instant, minLead: Duration = Duration.ofSeconds(2)): Instant =
        if (start.isAfter(now.plus(minLead))) start else now.plus(minLead)
}
