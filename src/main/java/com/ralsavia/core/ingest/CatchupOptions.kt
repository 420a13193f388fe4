package com.ralsavia.core.ingest

import java.time.Duration
import java.time.Instant

/**
 * Helpers behind the catch-up options: overriding a parsed stream's M3U
 * catch-up scheme, deriving a catch-up path straight from a stream's live
 * URL, and shifting whichever scheme a stream uses by a fixed offset.
 *
 * Pure and standalone, like [CatchupSupport]: everything here decides over
 * data the import already has.
 */
object CatchupOptions {
    /**
     * [catchup] with its scheme replaced by [type]'s IPTVSimple code, keeping
     * the parsed archive window and source intact.
     * A [type] without a mode (such as [CatchupType.Auto]) leaves [catchup]
     * unchanged, and a missing [catchup] stays missing, since there is no
     * scheme to swap.
     */
    fun override(catchup: M3uCatchup?, type: CatchupType): M3uCatchup? =
        if (catchup == null || type.mode == null) catchup else catchup.copy(mode = type.mode)

    /**
     * An [M3uCatchup] for a catch-up path derived straight from a live
     * stream's URL rather than parsed from any playlist, with [days] as the
     * archive window and no source template. A zero/negative [days], or
     * [CatchupType.Auto] / [CatchupType.Xtream], yields no catch-up at all.
     */
    fun forLiveUrl(days: Int, type: CatchupType): M3uCatchup? {
        // Auto is rejected because its mode is null, which keeps the `!!` below from throwing.
        // Xtream is rejected too, so its `xc` mode is never produced from a bare live URL.
        if (type == CatchupType.Auto || type == CatchupType.Xtream || days <= 0) return null
        return M3uCatchup(type.mode!!, days, null)
    }

    /**
     * Wraps [base] so the requested start and end are shifted by [hours]
     * (clamped) before [base] sees them; `now` is passed through unchanged.
     * An offset of zero returns [base] itself.
     */
    fun withOffset(base: CatchupUrlBuilder, hours: Int): CatchupUrlBuilder {
        // Clamping happens before the zero check, so any offset that clamps to 0 returns [base]
        // unwrapped.
        val shift = SourceOptions.clampHours(hours).takeIf { it != 0 } ?: return base
        val delta = Duration.ofHours(shift.toLong())
        // Only start and end move; with a clamped shift of 2, a 20:00–21:00 request reaches [base]
        // as 22:00–23:00, while `now` stays the real current time.
        return CatchupUrlBuilder { start: Instant, end: Instant, now: Instant ->
            base.build(start.plus(delta), end.plus(delta), now)
        }
    }
}
