package com.ralsavia.core.ingest

import java.time.Duration
import java.time.Instant
import kotlin.random.Random

/**
 * Pure sync-scheduling math: when to run the next sync, how to back off
 * after failures (with jitter), and when data counts as stale.
 */
class SyncPolicy(
    private val random: Random = Random.Default,
) {
    /**
     * Earliest instant at which the next sync attempt should run.
     * Priority: failure backoff > never synced or app-start refresh > regular cadence.
     */
    fun nextRun(
        state: SyncState,
        now: Instant,
        interval: Duration = DEFAULT_INTERVAL,
        refreshOnAppStart: Boolean = false,
        isAppStart: Boolean = false,
    ): Instant {
        // Base: when the pending attempt is due, BEFORE the minimum-gap floor.
        // Failure backoff stacks on the failed attempt, not on an earlier success.
        val base = when {
            // Failures outrank every other rule; with no recorded attempt, the backoff counts from
            // now.
            state.consecutiveFailures > 0 ->
                (state.lastAttempt ?: now).plus(backoff(state.consecutiveFailures))
            state.lastSuccess == null -> now // never synced: ASAP
            isAppStart && refreshOnAppStart -> now
            else -> state.lastSuccess.plus(interval)
        }
        // Floor: always leave a minimum gap after the previous attempt.
        val floor = state.lastAttempt?.plus(MIN_GAP) ?: base
        // The floor applies to every branch, so even an app-start refresh waits MIN_GAP after the
        // last attempt. For example, an attempt at 10:00 checked at 10:05 gives 10:15.
        return maxOf(base, floor)
    }

    /** Exponential backoff for repeated failures: 15m, doubling per failure, capped at 6h (plus ±10% jitter). */
    fun backoff(consecutiveFailures: Int): Duration {
        // One failure gives 15m, 3 give 60m, and 6 give 480m, which is capped to 6h. The clamp
        // keeps the shift small and treats zero or negative counts as the first step.
        val steps = (consecutiveFailures - 1).coerceIn(0, 10)
        val raw = BACKOFF_START.multipliedBy(1L shl steps)
        val capped = minOf(raw, BACKOFF_CAP)
        // The factor lies in [0.9, 1.1), so a capped 6h lands between 5h24m and just under 6h36m.
        val jitter = 1.0 + JITTER * (random.nextDouble() * 2 - 1) // ±10%
        return Duration.ofMillis((capped.toMillis() * jitter).toLong())
    }

    /** Data is stale when there is no successful sync or the last one is older than [STALE_AFTER]. */
    fun isStale(lastSuccess: Instant?, now: Instant): Boolean =
        lastSuccess == null || Duration.between(lastSuccess, now) > STALE_AFTER

    /**
     * Whether it is polite to open another catch-up download now.
     * @param activeStreams downloads currently running for this provider.
     * @param maxConnections provider's advertised limit (below 1 counts as 1).
     */
    fun canStartDownload(activeStreams: Int, maxConnections: Int): Boolean {
        val budget = if (maxConnections < 1) 1 else maxConnections
        // Leave one connection spare when the limit allows it.
        val allowed = if (budget > 1) budget - 1 else 1
        // A limit of 3 allows 2 concurrent streams; limits of 0, 1 and 2 all allow 1.
        return activeStreams < allowed
    }

    companion object {
        private const val JITTER = 0.1
        val DEFAULT_INTERVAL: Duration = Duration.ofHours(24)
        val ALLOWED_INTERVALS: List<Duration> = listOf(6L, 12L, 24L, 48L).map(Duration::ofHours)

        /** Maps an hour count to an allowed interval;
         * anything not in [ALLOWED_INTERVALS] falls back to the default. */
        fun intervalOf(hours: Int): Duration =
            ALLOWED_INTERVALS.firstOrNull { it.toHours() == hours.toLong() } ?: DEFAULT_INTERVAL

        val MIN_GAP: Duration = Duration.ofMinutes(15)
        val BACKOFF_START: Duration = Duration.ofMinutes(15)
        val BACKOFF_CAP: Duration = Duration.ofHours(6)
        val STALE_AFTER: Duration = Duration.ofHours(36)
    }
}
