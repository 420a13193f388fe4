package com.ralsavia.core.model

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Clock labels for times on screen, rendered in a given zone.
 */
object TimeLabels {

    /** 12-hour clock in [zone], e.g. "3:05 PM". */
    fun clock(at: Instant, zone: ZoneId): String {
        val t = ZonedDateTime.ofInstant(at, zone)
        // Hour 0 shows as 12 AM and hour 12 as 12 PM. For example, 15:05 gives "3:05 PM".
        val h = t.hour % 12
        return "${if (h == 0) 12 else h}:${t.minute.toString().padStart(2, '0')} " +
            if (t.hour < 12) "AM" else "PM"
    }

    /** Same time, with its zone abbreviation. */
    fun clockWithZone(at: Instant, zone: ZoneId): String {
        // The short zone name follows the instant, so daylight time shows.
        val abbr = ZonedDateTime.ofInstant(at, zone)
            .format(DateTimeFormatter.ofPattern("zzz", Locale.US))
        return "${clock(at, zone)} $abbr"
    }
}
