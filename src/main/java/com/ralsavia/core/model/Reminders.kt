package com.ralsavia.core.model

import java.time.Duration

/**
 * The bound is exclusive: a show moved exactly three hours is not re-anchored.
 */
object Reminders {
    /** Max distance from the original start at which a moved show is re-anchored to the nearest match. */
    val REANCHOR_LIMIT: Duration = Duration.ofHours(3)
}
