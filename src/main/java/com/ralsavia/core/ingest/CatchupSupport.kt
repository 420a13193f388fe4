package com.ralsavia.core.ingest

import java.time.DateTimeException
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Pure helpers for catch-up support: reading a stream id back out of a stored
 * live URL, resolving a possibly-blank or invalid zone id to a usable [ZoneId],
 * and deciding whether an archive config actually describes a catch-up-capable
 * channel.
 */
object CatchupSupport {
    /**
     * Derives an Xtream stream id back out of a stored stream URL --
     * `http://host:port/live/user/pass/12345.ts` → `12345`.
     *
     * Query string, fragment and trailing slashes are ignored. Returns `null`
     * when the final path segment (without extension) isn't a non-negative
     * number.
     */
    fun xtreamStreamId(streamUrl: String): Long? {
        // Query and fragment are cut first so a '/' or '.' inside them can't be mistaken for the
        // last segment; `.../12345.ts?t=a/b` yields `12345`. A segment without a dot is kept
        // whole.
        val lastSegment = streamUrl
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd('/')
            .substringAfterLast('/')
            .substringBeforeLast('.')  // tolerate a trailing `.ts`-style extension
        // A non-numeric or blank segment fails to parse, and a negative number such as `-5` parses
        // but is rejected.
        return lastSegment.toLongOrNull()?.takeIf { it >= 0 }
    }

    /**
     * A server's wall-clock zone, resolved from a stored id string that may be blank
     * or not a real zone id at all ([ZoneId.of] rejects it). Either case falls back
     * to UTC rather than throwing.
     */
    fun zoneOrUtc(id: String?): ZoneId = if (id.isNullOrBlank()) {
        ZoneOffset.UTC
    } else {
        try {
            // Trimmed first so surrounding spaces in a stored id don't make an otherwise valid
            // zone fall back to UTC.
            ZoneId.of(id.trim())
        } catch (_: DateTimeException) {
            ZoneOffset.UTC
        }
    }

    /**
     * An [M3uCatchup] for the given [mode] (defaulting to `"default"`), [source] and
     * [days], or `null` if [days] is missing or not positive.
     */
    fun m3uCatchup(mode: String?, source: String?, days: Int?): M3uCatchup? =
        if (days != null && days > 0) M3uCatchup(mode ?: "default", days, source) else null
}
