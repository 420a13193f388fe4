/*
 * Pairs a resume point with the time it was last watched.
 */
package com.ralsavia.core.ingest

data class WatchEntry(val point: ResumePoint, val lastWatchedMs: Long)
