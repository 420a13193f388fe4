package com.ralsavia.core.ingest

/** Pure VOD watch-progress helpers. */
object VodProgress {
    /** Build an entry with position and duration clamped to non-negative values. */
    fun entry(contentId: String, positionMs: Long, durationMs: Long, lastWatchedMs: Long): WatchEntry =
        WatchEntry(ResumePoint(contentId, positionMs.coerceAtLeast(0L), durationMs.coerceAtLeast(0L)), lastWatchedMs)

    /** `movie:<vodId>` → id parse (null for non-movie or non-numeric ids). */
    fun movieId(contentId: String): Long? =
        (if (contentId.startsWith("movie:")) contentId.removePrefix("movie:") else null)?.toLongOrNull()

    /** `episode:<id>` → id parse (null for non-episode or non-numeric ids). */
    fun episodeId(contentId: String): Long? =
        (if (contentId.startsWith("episode:")) contentId.removePrefix("episode:") else null)?.toLongOrNull()
}
