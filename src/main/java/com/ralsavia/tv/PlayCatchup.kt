package com.ralsavia.tv

import com.ralsavia.core.ingest.CatchupResult
import com.ralsavia.core.model.ProgrammeDetails
import java.time.Instant

/**
 * Resolves a catch-up URL for the programme and plays it from the start, or reports
 * why catch-up isn't available.
 */
internal suspend fun AppState.playCatchupDetails(details: ProgrammeDetails) {
    when (val r = graph.playUrlResolver.catchupUrl(details.channel, details.airing, Instant.now())) {
        is CatchupResult.Unsupported -> say(r.reason)
        is CatchupResult.Url -> {
            currentUrl = r.url
            // The 0L offset starts at the programme's beginning; with no engine, the URL, catch-up
            // flag and screen still change.
            engine?.playCatchup(details.channel.id, r.url, 0L, details.airing)
            catchupPlaying = true
            go(Screen.Player)
        }
    }
}
