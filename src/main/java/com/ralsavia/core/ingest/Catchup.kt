/*
 * Catchup turns a programme's start and end plus the current time into a catch-up or start-over
 * URL, or into CatchupResult.Unsupported with a readable reason. Both public builders first call
 * window. It rejects channels with no archive, programmes that have not started, programmes older
 * than the archive days and empty spans, and it clips the end to now. The Xtream path passes whole
 * minutes, rounded up, to urls.timeshift. The M3U path chooses flussonic, xc, a shift query or
 * template expansion by the trimmed, lowercased mode. The start-over variants pass now as the end,
 * so the span runs from programme start to the present.
 */
package com.ralsavia.core.ingest

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Timeshift / catch-up and start-over URL generation.
 *
 *  - **Xtream** a timeshift URL for the stream, built by [XtreamUrls.timeshift].
 *  - **M3U** whatever the channel's catch-up carries: `append` / `default` expand the source template
 *    onto the *live* URL; `shift` adds `utc=` / `lutc=`; `flussonic` / `fs` build a
 *    `…/archive-<from>-<dur>.m3u8` path; `xc` rewrites a `/live/user/pass/id` URL to `/timeshift/…`.
 */
object Catchup {

    /** Start-over: the live stream as though it began at [programmeStart]. */
    fun startOverXtream(
        urls: XtreamUrls,
        streamId: Long,
        archiveDays: Int,
        programmeStart: Instant,
        now: Instant,
        serverZone: ZoneId,
        extension: String = "ts",
    ): CatchupResult = xtream(urls, streamId, archiveDays, programmeStart, now, now, serverZone, extension)

    /**
     * Like startOverXtream, this passes now as both end and now; serverZone only matters when the
     * catch-up mode is "xc".
     */
    fun startOverM3u(
        liveUrl: String,
        catchup: M3uCatchup?,
        programmeStart: Instant,
        now: Instant,
        serverZone: ZoneId = ZoneOffset.UTC,
    ): CatchupResult = m3u(liveUrl, catchup, programmeStart, now, now, serverZone)

    /** An Xtream timeshift URL for the programme running from [start] to [end]. */
    fun xtream(
        urls: XtreamUrls,
        streamId: Long,
        archiveDays: Int,
        start: Instant,
        end: Instant,
        now: Instant,
        serverZone: ZoneId,
        extension: String = "ts",
    ): CatchupResult {
        val window = window(start, end, now, archiveDays)
        val duration = when (window) {
            is Window.Blocked -> return CatchupResult.Unsupported(window.reason)
            is Window.Span -> window.duration
        }

        // Minutes are rounded up: 61 s gives (61+59)/60 = 2. A sub-second span has 0 whole seconds
        // and would give 0, so maxOf lifts it to 1.
        val minutes = maxOf(1L, (duration.seconds + 59) / 60)
        return CatchupResult.Url(urls.timeshift(streamId, start, minutes, serverZone, extension))
    }

    /** An M3U timeshift URL per [catchup]. */
    fun m3u(
        liveUrl: String,
        catchup: M3uCatchup?,
        start: Instant,
        end: Instant,
        now: Instant,
        serverZone: ZoneId = ZoneOffset.UTC,
    ): CatchupResult {
        if (catchup == null) return CatchupResult.Unsupported("Channel has no catch-up")

        val window = window(start, end, now, catchup.days)
        val duration = when (window) {
            is Window.Blocked -> return CatchupResult.Unsupported(window.reason)
            is Window.Span -> window.duration
        }

        // The end is clipped to now, matching the span window measured, so {end} and {utcend}
        // never point past the present.
        val ctx = Ctx(start = start, end = minOf(end, now), now = now, duration = duration)
        // A blank source counts as missing, so append/default modes report Unsupported instead of
        // appending nothing.
        val source = catchup.source?.trim()?.ifEmpty { null }
        val mode = catchup.mode.trim().lowercase()

        return when (mode) {
            "shift" -> {
                val sep = if ('?' in liveUrl) '&' else '?'
                CatchupResult.Url("$liveUrl${sep}utc=${ctx.start.epochSecond}&lutc=${ctx.now.epochSecond}")
            }

            "flussonic", "fs" -> flussonic(liveUrl, ctx)

            // Xtream Codes server queried by M3U.
            "xc" -> xc(liveUrl, ctx, serverZone)

            "append", "default" -> {
                if (source == null) CatchupResult.Unsupported("Catch-up source missing")
                else {
                    val builtQuery = expand(source, ctx)
                    // A template that expands to a full http(s) URL replaces the live URL
                    // outright; anything else, such as "?utc={utc}", is appended to it verbatim.
                    val absolute = builtQuery.startsWith("http://", true) || builtQuery.startsWith("https://", true)
                    CatchupResult.Url(if (absolute) builtQuery else liveUrl + builtQuery)
                }
            }

            else -> CatchupResult.Unsupported("Unknown catch-up mode: $mode")
        }
    }

    // ── window ──────────────────────────────────────────────────────────────────────────────────────

    private sealed interface Window {
        data class Blocked(val reason: String) : Window
        data class Span(val duration: Duration) : Window
    }

    /**
     * The checks run in order and the first failing one gives the reason. With days = 7, a start
     * eight days ago is blocked as outside the window even if the programme also has no duration.
     */
    private fun window(start: Instant, end: Instant, now: Instant, days: Int): Window = when {
        days <= 0 -> Window.Blocked("Channel keeps no archive")
        start.isAfter(now) -> Window.Blocked("Programme has not started yet")
        start.isBefore(now.minus(Duration.ofDays(days.toLong()))) ->
            Window.Blocked("Outside the $days-day archive window")
        !minOf(end, now).isAfter(start) -> Window.Blocked("Programme has no duration")
        else -> Window.Span(Duration.between(start, minOf(end, now)))
    }

    // ── flussonic ───────────────────────────────────────────────────────────────────────────────────

    private fun flussonic(liveUrl: String, ctx: Ctx): CatchupResult {
        val query = liveUrl.substringAfter('?', "").let { if (it.isEmpty()) "" else "?$it" }
        val bare = liveUrl.substringBefore('?')

        val slash = bare.lastIndexOf('/')
        if (slash < bare.indexOf("://") + 3) {
            return CatchupResult.Unsupported("Cannot find a stream path in the URL")
        }
        val base = bare.substring(0, slash + 1)
        val file = bare.substring(slash + 1)
        val from = ctx.start.epochSecond
        val dur = ctx.duration.seconds

        val leaf = when {
            file.endsWith(".ts", true) -> "index-$from-$dur.ts"
            file.equals("mpegts", true) -> "archive-$from-$dur.ts"
            else -> "archive-$from-$dur.m3u8"
        }
        return CatchupResult.Url(base + leaf + query)
    }

    // ── xtream codes ────────────────────────────────────────────────────────────────────────────────

    private val liveShape = Regex("^(https?://[^/]+)/live/([^/]+)/([^/]+)/([^/?]+)$", RegexOption.IGNORE_CASE)

    private fun xc(liveUrl: String, ctx: Ctx, zone: ZoneId): CatchupResult {
        // The query is dropped before matching, and the timeshift URL carries none of it.
        val candidate = liveUrl.substringBefore('?')
        val match = liveShape.matchEntire(candidate)
            ?: return CatchupResult.Unsupported("Not an Xtream /live/user/pass/id URL")

        val (server, user, pass, id) = match.destructured
        val minutes = maxOf(1L, (ctx.duration.seconds + 59) / 60)
        // The broadcast time is formatted in the server's zone, not UTC, because the path embeds a
        // wall-clock start.
        val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(zone).format(ctx.start)
        return CatchupResult.Url("$server/timeshift/$user/$pass/$minutes/$stamp/$id")
    }

    // ── append template ─────────────────────────────────────────────────────────────────────────────

    private class Ctx(val start: Instant, val end: Instant, val now: Instant, val duration: Duration)

    private fun expand(template: String, ctx: Ctx): String {
        // ${offset:60}  and  {utc}
        val placeholder = Regex("""\$?\{([A-Za-z]+)(?::([^}]*))?}""")

        /**
         * Placeholders may have an optional leading $ and an optional :argument. Unknown keys or
         * unusable arguments leave the text exactly as written.
         */
        return placeholder.replace(template) { match ->
            val key = match.groupValues[1]
            // This is null when there is no colon and empty for "{utc:}", which then yields an
            // empty string from time instead of epoch seconds.
            val arg = match.groups[2]?.value

            when (key) {
                "utc", "start" -> time(ctx.start, arg)
                "lutc", "now", "timestamp" -> time(ctx.now, arg)
                "utcend", "end" -> time(ctx.end, arg)
                "duration" -> divided(ctx.duration.seconds, arg)
                "offset" -> divided(Duration.between(ctx.start, ctx.now).seconds, arg)
                // A bare `{H}` / `{m}` / `{S}` carries the broadcast time's components.
                "H", "M", "S", "Y", "d", "m" -> if (arg == null) time(ctx.start, key) else null
                else -> null
            } ?: match.value // unknown — leave it as written
        }
    }

    /**
     * With no pattern, the epoch seconds are returned. Otherwise each Y m d H M S is replaced by
     * that UTC field and other characters are copied, so "H:M" at epoch 3600 gives "01:00".
     */
    private fun time(at: Instant, pattern: String?): String {
        if (pattern == null) return at.epochSecond.toString()
        val out = StringBuilder()
        for (ch in pattern) {
            val p = when (ch) {
                'Y' -> "yyyy"
                'm' -> "MM"
                'd' -> "dd"
                'H' -> "HH"
                'M' -> "mm"
                'S' -> "ss"
                else -> {
                    out.append(ch)
                    continue
                }
            }
            out.append(DateTimeFormatter.ofPattern(p).withZone(ZoneOffset.UTC).format(at))
        }
        return out.toString()
    }

    /**
     * Integer division truncates: 90 seconds with "60" gives "1". A non-numeric or non-positive
     * divisor returns null, so the placeholder stays unexpanded.
     */
    private fun divided(seconds: Long, arg: String?): String? {
        if (arg == null) return seconds.toString()
        val d = arg.toLongOrNull() ?: return null
        if (d <= 0) return null
        return (seconds / d).toString()
    }
}
