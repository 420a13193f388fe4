package com.ralsavia.core.ingest

/** A catch-up / start-over answer: the URL to play, or why there is none. */
sealed interface CatchupResult {
    data class Url(val url: String) : CatchupResult

    data class Unsupported(val reason: String) : CatchupResult
}
