package com.ralsavia.core.ingest

import kotlin.ranges.coerceIn

/**
 * Per-source playback/guide options.
 */
data class SourceOptions(
    /** Guide time shift in hours. */
    val timeShiftHours: Int = 0,
    /** Catchup offset in hours. */
    val catchupOffsetHours: Int = 0,
    val catchupType: CatchupType = CatchupType.Auto,
) {
    companion object {
        const val MIN_HOURS = -12
        /**
         * The constructor never clamps, so callers must run values through clampHours. For
         * example, 15 becomes 12 and -20 becomes -12.
         */
        const val MAX_HOURS = 12

        /** Clamp an arbitrary hour value into [MIN_HOURS]..[MAX_HOURS]. */
        fun clampHours(hours: Int): Int = hours.coerceIn(MIN_HOURS, MAX_HOURS)
    }
}
