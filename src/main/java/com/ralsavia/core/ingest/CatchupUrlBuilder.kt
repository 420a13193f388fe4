package com.ralsavia.core.ingest

import java.time.Instant

/**
 * Builds a catch-up (timeshift) URL for the requested range.
 *
 * A fun interface so a test (or a strategy with a source-specific URL shape)
 * can supply its own without subclassing.
 */
fun interface CatchupUrlBuilder {
    /**
     * Returns a [CatchupResult] rather than a URL so a builder can refuse a range with a reason.
     */
    fun build(start: Instant, end: Instant, now: Instant): CatchupResult
}
