package com.ralsavia.core.ingest

import kotlin.collections.HashSet

/**
 * Builds the unified Continue-watching row — pure merge of the per-kind resume lists (channels,
 * VOD, recordings) into one newest-first strip.
 */
object ContinueRow {

    /** Row cap. */
    const val MAX = 20

    fun merge(
        channels: List<RecentChannel>,
        vod: List<ContinueItem>,
        recordings: List<RecordingResume>,
        max: Int = MAX
    ): List<ContinueEntry> {
        val all = mutableListOf<ContinueEntry>()
        channels.forEach { all += ContinueEntry.Channel(it) }
        vod.forEach {
            all += when (it) {
                is ContinueItem.MovieItem -> ContinueEntry.Movie(it)
                is ContinueItem.EpisodeItem -> ContinueEntry.Episode(it)
            }
        }
        // Keep recordings that were started and are below 95% watched; an unknown duration counts as unfinished.
        // Integer comparison avoids float rounding. Position 0 is dropped as never started; 95 of
        // 100 is dropped; 94 of 100 is kept.
        recordings
            .filter { it.positionMs > 0 && (it.durationMs <= 0 || it.positionMs * 100 < VodBrowser.FINISHED_PERCENT * it.durationMs) }
            .forEach { all += ContinueEntry.Recording(it) }

        val seen = HashSet<String>()
        // Ties on atMs are broken by key for a stable order. Dedupe runs after sorting, so the
        // newest entry per key survives. take rejects negative counts, hence the clamp.
        return all
            .sortedWith(compareByDescending<ContinueEntry> { it.atMs }.thenBy { it.key })
            .filter { seen.add(it.dedupeKey()) }   // newest wins per series/kind
            .take(max.coerceAtLeast(0))
    }

    /** Collapse a series to its most-recent episode; every other entry is unique by [ContinueEntry.key]. */
    private fun ContinueEntry.dedupeKey(): String =
        if (this is ContinueEntry.Episode) "series:${item.ref.series.seriesId}" else key
}
