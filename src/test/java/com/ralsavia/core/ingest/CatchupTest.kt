/*
 * Exercises CatchupResolver and Catchup on fixed instants: an airing from 10:00 to 11:00 UTC, now
 * at 12:30, and a channel that keeps a 3-day archive. Tests cover Xtream timeshift URLs in the
 * server's zone, each M3U catch-up mode and template, and the Unsupported reasons given when no
 * URL can be built.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.CatchupCapability
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class CatchupTest {
    private val now = Instant.parse("2026-01-01T12:30:00Z")
    private val start = Instant.parse("2026-01-01T10:00:00Z")
    private val channel = Channel(ChannelId("x:42"), "One", null, catchup = CatchupCapability(3))
    private fun airing(from: Instant, to: Instant) = Airing("a", channel.id, "Show", from, to)
    private val past = airing(start, Instant.parse("2026-01-01T11:00:00Z"))
    private fun url(s: String) = CatchupResult.Url(s)

    @Test fun xtreamTimeshiftUrlInTheServerZone() {
        // The password contains a space, which appears as + in the URL.
        val urls = XtreamUrls(XtreamAccount("h:8080/player_api.php", "u", "p w"))
        val builder = CatchupResolver.xtream(urls, 42, 3, ZoneId.of("Europe/Berlin"))
        // In Berlin's winter time 10:00 UTC is 11:00, and the one-hour airing gives a duration of
        // 60.
        assertEquals(url("http://h:8080/timeshift/u/p+w/60/2026-01-01:11-00/42.ts"), CatchupResolver.resolve(channel, past, now, builder))
        // A live programme replays from its start up to now; the offset moves the request.
        val live = airing(Instant.parse("2026-01-01T12:00:00Z"), Instant.parse("2026-01-01T13:00:00Z"))
        // The live airing started at 12:00 UTC, which is 13:00 in Berlin, and has run 30 minutes
        // by now.
        assertEquals(url("http://h:8080/timeshift/u/p+w/30/2026-01-01:13-00/42.ts"), CatchupResolver.resolve(channel, live, now, builder))
        // An offset of -1 moves the request an hour earlier, from 11-00 to 10-00.
        assertEquals(
            url("http://h:8080/timeshift/u/p+w/60/2026-01-01:10-00/42.ts"),
            CatchupResolver.resolve(channel, past, now, CatchupOptions.withOffset(builder, -1)),
        )
    }

    @Test fun m3uTemplatesAndSchemes() {
        val s = start.epochSecond
        val n = now.epochSecond
        fun m3u(live: String, mode: String, source: String? = null) =
            CatchupResolver.resolve(channel, past, now, CatchupResolver.m3u(live, M3uCatchup(mode, 3, source)))
        // {utcend} is s + 3600, {duration:60} gives 60 minutes, ${offset:60} gives (n − s) / 60 =
        // 9000 / 60 = 150, and {utc:Y-m-d H:M} formats the start in UTC.
        assertEquals(
            url("http://s/1.ts?utc=$s&end=${s + 3600}&d=60&o=${(n - s) / 60}&day=2026-01-01 10:00"),
            m3u("http://s/1.ts", "append", "?utc={utc}&end={utcend}&d={duration:60}&o=\${offset:60}&day={utc:Y-m-d H:M}"),
        )
        // In default mode the catch-up source replaces the live URL, with {start} filled in.
        assertEquals(url("http://c/arc/$s.ts"), m3u("http://s/1.ts", "default", "http://c/arc/{start}.ts"))
        // Shift mode adds utc and lutc to an existing query with an ampersand.
        assertEquals(url("http://s/1.ts?t=1&utc=$s&lutc=$n"), m3u("http://s/1.ts?t=1", "shift"))
        // Flussonic renames index.ts to index-start-duration.ts and keeps the query.
        assertEquals(url("http://s/ch/index-$s-3600.ts?k=v"), m3u("http://s/ch/index.ts?k=v", "flussonic"))
        // The fs mode turns video.m3u8 into archive-start-duration.m3u8.
        assertEquals(url("http://s/ch/archive-$s-3600.m3u8"), m3u("http://s/ch/video.m3u8", "fs"))
        // xc rewrites a /live/user/pass/id URL into the timeshift path, formatting the start in
        // UTC here.
        assertEquals(url("http://h/timeshift/u/p/60/2026-01-01:10-00/42.ts"), m3u("http://h/live/u/p/42.ts", "xc"))
    }

    @Test fun reasonsWhenNoUrlCanBeBuilt() {
        val builder = CatchupResolver.m3u("http://s/1.ts", M3uCatchup("shift", 3, null))
        // This airing starts at 13:00, after now.
        val later = airing(Instant.parse("2026-01-01T13:00:00Z"), Instant.parse("2026-01-01T14:00:00Z"))
        // This airing ended about twelve days ago, past the 3-day archive.
        val old = airing(Instant.parse("2025-12-20T10:00:00Z"), Instant.parse("2025-12-20T11:00:00Z"))
        assertEquals(CatchupResult.Unsupported("Programme has not started yet"), CatchupResolver.resolve(channel, later, now, builder))
        assertEquals(CatchupResult.Unsupported("Outside the 3-day archive window"), CatchupResolver.resolve(channel, old, now, builder))
        assertEquals(
            CatchupResult.Unsupported("Channel has no catch-up"),
            CatchupResolver.resolve(channel.copy(catchup = null), past, now, builder),
        )
        // Calls Catchup directly, bypassing the channel checks, so that the mode-specific reasons
        // show.
        fun m3u(live: String, mode: String) = Catchup.m3u(live, M3uCatchup(mode, 3, null), past.start, past.end, now)
        assertEquals(CatchupResult.Unsupported("Catch-up source missing"), m3u("http://s/1.ts", "append"))
        assertEquals(CatchupResult.Unsupported("Not an Xtream /live/user/pass/id URL"), m3u("http://s/1.ts", "xc"))
        // The mode is matched in lower case, as the message shows.
        assertEquals(CatchupResult.Unsupported("Unknown catch-up mode: dvr"), m3u("http://s/1.ts", "DVR"))
        // An archive length of 0 days means the channel keeps no catch-up.
        assertEquals(
            CatchupResult.Unsupported("Channel keeps no archive"),
            Catchup.xtream(XtreamUrls(XtreamAccount("h", "u", "p")), 1, 0, past.start, past.end, now, ZoneId.of("UTC")),
        )
    }
}
