package com.ralsavia.core.ingest

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.AiringState
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.Channel
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Resolves catch-up for an airing on a channel, and builds the catch-up URL
 * builders for Xtream and M3U sources.
 */
object CatchupResolver {

    /**
     * Catch-up URL for [airing] on [channel], or a reason why none is possible.
     *
     * A [AiringState.CatchUp] programme resolves to the URL for exactly its own
     * window. [AiringState.Live] offers catch-up from the programme's start up
     * to now.
     */
    fun resolve(
        channel: Channel,
        airing: Airing,
        now: Instant,
        builder: CatchupUrlBuilder,
    ): CatchupResult {
        // Checked before the airing state, so such a channel always reports this reason rather
        // than a timing one; it also lets the Past branch read the window.
        if (channel.catchup == null) return CatchupResult.Unsupported("Channel has no catch-up")
        // Only Live and CatchUp ever reach the builder; the `when` must stay exhaustive over
        // [AiringState], so adding a state forces a decision here.
        return when (Browse.state(airing, channel, now)) {
            AiringState.Upcoming -> CatchupResult.Unsupported("Programme has not started yet")
            AiringState.Past ->
                CatchupResult.Unsupported(
                    "Outside the ${channel.catchup.windowDays}-day archive window",
                )
            // A live programme has no finished end to replay, so the range is capped at now;
            // started 20:00 with now 20:40 gives 20:00–20:40.
            AiringState.Live -> builder.build(airing.start, now, now)
            // The full scheduled window, passing `now` so the builder can still judge the range
            // against the current time.
            AiringState.CatchUp -> builder.build(airing.start, airing.end, now)
        }
    }

    /**
     * Builder for a stream's own M3U catch-up template/scheme, using the
     * [Catchup.m3u] path with the stream's live URL.
     */
    fun m3u(
        liveUrl: String,
        catchup: M3uCatchup?,
        serverZone: ZoneId = ZoneOffset.UTC,
    ): CatchupUrlBuilder = CatchupUrlBuilder { start, end, now ->
        Catchup.m3u(
            liveUrl = liveUrl,
            catchup = catchup,
            start = start,
            end = end,
            now = now,
            serverZone = serverZone,
        )
    }

    /**
     * Builds catch-up URLs from an Xtream source's URLs and a channel's
     * stream id/archive depth.
     */
    fun xtream(
        urls: XtreamUrls,
        streamId: Long,
        archiveDays: Int,
        serverZone: ZoneId,
        extension: String = "ts",
    ): CatchupUrlBuilder = CatchupUrlBuilder { start, end, now ->
        Catchup.xtream(
            urls = urls,
            streamId = streamId,
            archiveDays = archiveDays,
            start = start,
            end = end,
            now = now,
            serverZone = serverZone,
            extension = extension,
        )
    }
}
