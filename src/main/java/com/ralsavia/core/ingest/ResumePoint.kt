package com.ralsavia.core.ingest

data class ResumePoint(
    val contentId: String,
    val positionMs: Long,
    val durationMs: Long,
) {
    /** Only worth resuming if meaningfully in, but not essentially finished. */
    fun shouldResume(): Boolean =
        positionMs > RESUME_MARGIN_MS && durationMs - positionMs > RESUME_MARGIN_MS

    /** Past 92% of the duration counts as watched. */
    val isWatched: Boolean
        get() = durationMs > 0 && positionMs * 100 >= durationMs * 92

    private companion object {
        /**
         * Two minutes at each end; e.g. a 60-minute item resumes only between 2 and 58 minutes.
         */
        const val RESUME_MARGIN_MS = 120_000L
    }
}
