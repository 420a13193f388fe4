package com.ralsavia.core.model

import kotlin.math.abs
import kotlin.math.roundToInt

/** Pure helpers for matching the display refresh rate to a stream's frame rate. */
object FrameRates {
    /**
     * Pick the best display mode to play a stream of [frameRate] fps at, or
     * `null` to leave the display alone.
     *
     * Candidates are restricted to modes that share the resolution of
     * [current] (or of the first mode when [current] is null). A mode is
     * eligible when its refresh rate is an integer multiple of the stream's
     * fps within a small tolerance (50Hz plays a 25fps feed at 2x exactly;
     * 60Hz can't, so the 60Hz mode is skipped). When several qualify, the
     * lowest factor wins, then the closest multiple.
     */
    fun bestMode(
        modes: List<DisplayModeInfo>,
        frameRate: Float,
        current: DisplayModeInfo? = null,
    ): DisplayModeInfo? {
        // NaN fails every comparison, so it needs its own check. Zero would make the ratio below
        // infinite.
        if (frameRate <= 0f || frameRate.isNaN()) return null
        val reference = current ?: modes.firstOrNull() ?: return null
        var best: DisplayModeInfo? = null
        var bestFactor = Int.MAX_VALUE
        var bestError = Float.MAX_VALUE
        for (mode in modes) {
            if (mode.width != reference.width || mode.height != reference.height) continue
            // For example, 50Hz / 25fps gives factor 2 with error 0. 60Hz / 25fps rounds 2.4 to 2,
            // and the error of 10 skips it.
            val factor = (mode.refreshRate / frameRate).roundToInt()
            // A refresh rate under half the frame rate rounds to 0.
            if (factor < 1) continue
            val error = abs(mode.refreshRate - factor * frameRate)
            if (error > TOLERANCE_HZ) continue // not an integer multiple
            // The lower factor wins, so 50Hz beats an exact 100Hz for 25fps.
            if (factor < bestFactor || (factor == bestFactor && error < bestError)) {
                best = mode
                bestFactor = factor
                bestError = error
            }
        }
        return best
    }

    /** Allowed distance between a refresh rate and a multiple of the frame rate. */
    private const val TOLERANCE_HZ = 0.1f
}
