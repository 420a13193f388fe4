package com.ralsavia.core.model

/**
 * Double-press detector. Feed each press's timestamp; it reports whether that press completes a
 * double-press (a second press within [windowMs] of the previous).
 */
class DoublePress(private val windowMs: Long = 600L) {
    /**
     * MIN_VALUE means no pending press, so a first press never counts as a double.
     */
    private var last = Long.MIN_VALUE

    /** Record a press at [nowMs]; returns true if it's the second press of a double-press. */
    fun onPress(nowMs: Long): Boolean {
        // A timestamp earlier than the last gives a negative gap and is not a hit.
        val hit = last != Long.MIN_VALUE && nowMs - last in 0..windowMs
        // reset on a double so a triple doesn't count as two doubles
        last = if (hit) Long.MIN_VALUE else nowMs
        return hit
    }

    fun reset() { last = Long.MIN_VALUE }
}
