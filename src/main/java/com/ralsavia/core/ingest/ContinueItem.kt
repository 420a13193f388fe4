package com.ralsavia.core.ingest

/** One continue-watching resume entry (a movie or a series episode). */
sealed interface ContinueItem {
    /**
     * Shared by both kinds so progress and recency work without branching on kind.
     */
    val point: ResumePoint
    val lastWatchedMs: Long

    data class MovieItem(val movie: VodStream, override val point: ResumePoint, override val lastWatchedMs: Long) : ContinueItem
    data class EpisodeItem(val ref: EpisodeRef, override val point: ResumePoint, override val lastWatchedMs: Long) : ContinueItem
}
