package com.ralsavia.core.model

/**
 * Position math for variable-step seeking. A tap jumps [TAP_MS]; a held key
 * jumps [HOLD_MS].
 */
object SeekSteps {
    const val TAP_MS = 10_000L
    const val HOLD_MS = 30_000L

    /** The position after one seek step, clamped to `[0, duration]` (`0` duration = live, unbounded). */
    fun target(positionMs: Long, durationMs: Long, forward: Boolean, held: Boolean): Long {
        val step = if (held) HOLD_MS else TAP_MS
        // Clamp at zero first: a tap back at 4,000 ms gives 0, not -6,000.
        val raw = (if (forward) positionMs + step else positionMs - step).coerceAtLeast(0L)
        return if (durationMs > 0L) raw.coerceAtMost(durationMs) else raw
    }

    /** Compact seek-bubble timecode: `1:23` under an hour, `1:05:09` at/over an hour. */
    fun clock(ms: Long): String {
        // Negative input shows 0:00. Sub-second remainders are dropped, so 59,999 ms shows 0:59.
        val total = ms.coerceAtLeast(0L) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
