package com.ralsavia.core.model

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * The single model behind every "keep it" option.
 */
sealed class RecordingRule {
    abstract val id: String
    abstract val createdAt: Instant

    /** Margins added before the start and after the end of a recording. */
    abstract val startEarly: Duration
    abstract val stopLate: Duration

    /** A one-off recording of an explicit window. */
    data class Once(
        override val id: String,
        override val createdAt: Instant,
        val channelId: ChannelId,
        val start: Instant,
        val end: Instant,
        override val startEarly: Duration = DEFAULT_START_EARLY,
        override val stopLate: Duration = DEFAULT_STOP_LATE,
    ) : RecordingRule() {
        init {
            // Strict isAfter, so equal start and end throw IllegalArgumentException; copy() runs
            // this check too. The margins are not part of it.
            require(end.isAfter(start)) { "Rule $id must end after it starts" }
        }
    }

    /** Recurring time window on the given days of the week. */
    data class TimeSlot(
        override val id: String,
        override val createdAt: Instant,
        val channelId: ChannelId,
        val localTime: LocalTime,
        val duration: Duration,
        val daysOfWeek: Set<DayOfWeek>,
        val zone: ZoneId,
        override val startEarly: Duration = DEFAULT_START_EARLY,
        override val stopLate: Duration = DEFAULT_STOP_LATE,
    ) : RecordingRule() {
        init {
            // Zero and negative durations both fail, so a slot always covers some time after
            // localTime.
            require(!duration.isZero && !duration.isNegative) { "Rule $id needs a positive duration" }
        }
    }

    /**
     * Series rule matched by [titleMatch]; [channelId] is optional.
     */
    data class Series(
        override val id: String,
        override val createdAt: Instant,
        val channelId: ChannelId?,
        val titleMatch: String,
        override val startEarly: Duration = DEFAULT_START_EARLY,
        override val stopLate: Duration = DEFAULT_STOP_LATE,
    ) : RecordingRule() {
        init {
            // Whitespace-only text fails as well as empty text.
            require(titleMatch.isNotBlank()) { "Series rule $id needs a title match" }
        }
    }

    /**
     * Keep this one airing. Snapshots the programme's title and times.
     */
    data class ForAiring(
        override val id: String,
        override val createdAt: Instant,
        val channelId: ChannelId,
        val title: String,
        val start: Instant,
        val end: Instant,
        override val startEarly: Duration = DEFAULT_START_EARLY,
        override val stopLate: Duration = DEFAULT_STOP_LATE,
    ) : RecordingRule() {
        init {
            // Same strict check as Once, applied to the snapshotted times rather than the live
            // programme.
            require(end.isAfter(start)) { "Rule $id must end after it starts" }
        }
    }

    companion object {
        /**
         * With both defaults, a window of 20:00 to 21:00 becomes 19:58 to 21:05.
         */
        val DEFAULT_START_EARLY: Duration = Duration.ofMinutes(2)
        val DEFAULT_STOP_LATE: Duration = Duration.ofMinutes(5)
    }
}
