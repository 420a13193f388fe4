package com.ralsavia.core.model

import java.time.Duration

/**
 * User-adjustable recording settings.
 *
 * @param startEarlyMinutes start a scheduled recording this many minutes before
 *   the programme begins.
 * @param stopLateMinutes keep the recording going this many minutes after it
 *   ends.
 * @param maxConcurrent how many scheduled recordings may run at the same time.
 * @param storageRoot root location for recordings; null or blank means no
 *   explicit location is set.
 */
data class DvrSettings(
    val startEarlyMinutes: Int = 1,
    val stopLateMinutes: Int = 3,
    val maxConcurrent: Int = 1,
    val storageRoot: String? = null,
) {
    /**
     * Converts the stored minutes without clamping, so a negative value gives a negative Duration.
     * Call sanitised() first to get 0–30 minutes early and 0–60 minutes late.
     */
    val startEarly: Duration get() = Duration.ofMinutes(startEarlyMinutes.toLong())
    val stopLate: Duration get() = Duration.ofMinutes(stopLateMinutes.toLong())

    /** Clamp to sane ranges so a bad stored value can't break scheduling. */
    fun sanitised(): DvrSettings = DvrSettings(
        startEarlyMinutes = startEarlyMinutes.coerceIn(0, 30),
        stopLateMinutes = stopLateMinutes.coerceIn(0, 60),
        maxConcurrent = maxConcurrent.coerceIn(1, 8),
        storageRoot = storageRoot?.trim()?.takeIf { it.isNotEmpty() },
    )
}
