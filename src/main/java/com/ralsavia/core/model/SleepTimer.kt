package com.ralsavia.core.model

/**
 * Sleep timer state. Value semantics: extend() returns a new timer. The
 * warning and expiry checks are driven off [remaining].
 */
class SleepTimer private constructor(val endMs: Long) {
    /**
     * Negative durations clamp to zero, so the timer then ends at nowMs and is already expired.
     */
    constructor(durationMin: Int, nowMs: Long) :
        this(durationMin.coerceAtLeast(0) * MINUTE_MS + nowMs)

    fun remaining(nowMs: Long): Long = (endMs - nowMs).coerceAtLeast(0)

    /** Extending always adds time — never truncates. */
    fun extend(minutes: Int): SleepTimer =
        SleepTimer(endMs + minutes.coerceAtLeast(0) * MINUTE_MS)

    /**
     * Expiry includes the exact end instant; at nowMs == endMs, remaining is 0.
     */
    fun expired(nowMs: Long): Boolean = nowMs >= endMs

    fun warning(nowMs: Long): Boolean {
        val r = remaining(nowMs)
        // Zero is excluded, so an expired timer never warns. With 30_000 ms left it warns; with
        // 60_001 ms left it does not.
        return r in 1..WARNING_MS
    }

    override fun equals(other: Any?): Boolean = other is SleepTimer && other.endMs == endMs

    override fun hashCode(): Int = endMs.hashCode()

    companion object {
        const val WARNING_MS = 60_000L
        const val MINUTE_MS = 60_000L

        /** The fixed preset durations, in minutes. */
        val PRESETS = AppSettings.SLEEP_CHOICES
    }
}
