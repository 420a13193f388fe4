package com.ralsavia.core.ingest

/**
 * One entry in the unified Continue-watching row: channels, VOD movies/episodes and recordings,
 * merged newest-first into a single row instead of one row per kind.
 */
sealed interface ContinueEntry {
    /** Recency for ordering (epoch millis). */
    val atMs: Long

    /** Stable identity so kinds don't collide. */
    val key: String

    /** 0..1 resume fraction for a progress hairline, or null when the kind has no position (channels). */
    val progress: Float?

    data class Channel(val recent: RecentChannel) : ContinueEntry {
        override val atMs get() = recent.watchedMs
        // Kind prefixes keep ids distinct across kinds, so ch:5 and mv:5 never collide in the
        // merge's tie-break or dedupe.
        override val key get() = "ch:${recent.id}"
        override val progress: Float? get() = null
    }

    data class Movie(val item: ContinueItem.MovieItem) : ContinueEntry {
        override val atMs get() = item.lastWatchedMs
        override val key get() = "mv:${item.movie.streamId}"
        override val progress: Float? get() = fraction(item.point)
    }

    data class Episode(val item: ContinueItem.EpisodeItem) : ContinueEntry {
        override val atMs get() = item.lastWatchedMs
        override val key get() = "ep:${item.ref.episode.id}"
        override val progress: Float? get() = fraction(item.point)
    }

    data class Recording(val resume: RecordingResume) : ContinueEntry {
        override val atMs get() = resume.lastWatchedMs
        override val key get() = "rec:${resume.recordingId}"
        /**
         * Same rule as fraction, on the recording's own fields.
         */
        override val progress: Float?
            get() = if (resume.durationMs > 0) (resume.positionMs.toFloat() / resume.durationMs).coerceIn(0f, 1f) else null
    }

    companion object {
        /**
         * Null when duration is zero or negative, avoiding division by zero. Clamps overshoot,
         * e.g. 130s of 120s gives 1.0 and a negative position gives 0.
         */
        internal fun fraction(p: ResumePoint): Float? =
            if (p.durationMs > 0) (p.positionMs.toFloat() / p.durationMs).coerceIn(0f, 1f) else null
    }
}
