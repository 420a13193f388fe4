package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant

/**
 * Pure trash-window math for soft-deleted recordings (JVM-testable). A deleted
 * recording is kept for [RETENTION], then purged for real.
 */
object RecordingTrash {
    /**
     * Expiry is derived from deletedAt, so changing this moves existing deadlines.
     */
    val RETENTION: Duration = Duration.ofDays(7)

    /** The instant a recording soft-deleted at [deletedAt] is purged for real. */
    fun expiresAt(deletedAt: Instant): Instant = deletedAt.plus(RETENTION)

    /** Whether the trash window has elapsed as of [now]. */
    fun isExpired(deletedAt: Instant, now: Instant): Boolean =
        !now.isBefore(expiresAt(deletedAt))

    /** Whole days left in the window as of [now] (0 once expired). */
    fun daysLeft(deletedAt: Instant, now: Instant): Int {
        val left = Duration.between(now, expiresAt(deletedAt))
        // Rounds partial days up: 1 second left shows 1, exactly 7 days shows 7; zero left shows
        // 0, matching isExpired.
        return if (left.isNegative || left.isZero) 0
        else ((left.seconds + 86399) / 86400).toInt() // ceil to whole days
    }
}
