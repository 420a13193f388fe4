/*
 * Buckets airings into date-ordered day sections for one time zone and labels each relative to
 * today. group sorts by start, splits by local date, then calls label with today taken from the
 * passed-in instant.
 */
package com.ralsavia.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Groups airings into labelled day sections. Pure and clock-injected.
 */
object ScheduleDays {
    /** "Today" / "Tomorrow" / "Yesterday", otherwise a full weekday line ("Sunday Jul 12"). */
    fun label(date: LocalDate, today: LocalDate): String = when (date) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        today.minusDays(1) -> "Yesterday"
        else -> "${date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)} " +
            "${date.month.getDisplayName(TextStyle.SHORT, Locale.US)} ${date.dayOfMonth}"
    }

    /**
     * Airings keep start order within each day because groupBy preserves encounter order; empty
     * input gives an empty list.
     */
    fun group(airings: Collection<Airing>, now: Instant, zone: ZoneId): List<ScheduleDay> {
        // Today uses the same zone as the bucketing, so airings near midnight are judged on one
        // calendar.
        val today = now.atZone(zone).toLocalDate()
        return airings
            .sortedBy { it.start }
            .groupBy { it.start.atZone(zone).toLocalDate() }
            .map { (date, day) -> ScheduleDay(date, label(date, today), day) }
            .sortedBy { it.date }
    }
}
