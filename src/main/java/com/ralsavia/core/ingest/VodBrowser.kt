package com.ralsavia.core.ingest

import java.text.Normalizer

/** Pure helpers for browsing/sorting/searching VOD, continue-watching, and picking the next episode. */
object VodBrowser {

    /** A position at/past this percentage of runtime is "finished". */
    const val FINISHED_PERCENT = 95

    /**
     * After NFD decomposition, accents are separate combining marks, so removing them turns "é"
     * into "e".
     */
    private val MARKS = Regex("\\p{M}+")

    /**
     * Stable key for a movie's resume row — `movie:<stream_id>`, disjoint from series-episode rows.
     */
    fun movieContentId(streamId: Long): String = "movie:$streamId"

    /** Stable key for an episode's resume row — `episode:<episode_id>`. */
    fun episodeContentId(episodeId: Long): String = "episode:$episodeId"

    /** Case- and diacritic-insensitive fold used for VOD search and name sorting. */
    fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, "").lowercase().trim()

    /** Categories whose ids are in [usedIds], in their given order. */
    fun categoriesWithTitles(categories: List<VodCategory>, usedIds: Set<String>): List<VodCategory> =
        categories.filter { it.id in usedIds }

    fun movieCategoryIds(movies: List<VodStream>): Set<String> =
        movies.flatMapTo(HashSet()) { it.categoryIds }

    fun seriesCategoryIds(series: List<Series>): Set<String> =
        series.flatMapTo(HashSet()) { it.categoryIds }

    /** A null [categoryId] means "All". */
    fun moviesIn(movies: List<VodStream>, categoryId: String?): List<VodStream> =
        if (categoryId == null) movies else movies.filter { categoryId in it.categoryIds }

    fun seriesIn(series: List<Series>, categoryId: String?): List<Series> =
        if (categoryId == null) series else series.filter { categoryId in it.categoryIds }

    fun searchMovies(query: String, movies: List<VodStream>): List<VodStream> {
        val q = fold(query)
        // A query that folds to empty, such as whitespace only, returns every movie unfiltered.
        return if (q.isEmpty()) movies else movies.filter { fold(it.name).contains(q) }
    }

    fun searchSeries(query: String, series: List<Series>): List<Series> {
        val q = fold(query)
        return if (q.isEmpty()) series else series.filter { fold(it.name).contains(q) }
    }

    /** Stable sort of movies; ties (equal keys / no added / no rating) break by folded name. */
    fun sortMovies(movies: List<VodStream>, sort: VodSort): List<VodStream> = when (sort) {
        VodSort.RecentlyAdded ->
            movies.sortedWith(compareByDescending<VodStream> { it.added ?: Long.MIN_VALUE }.thenBy { fold(it.name) })
        VodSort.AtoZ -> movies.sortedBy { fold(it.name) }
        VodSort.Rating ->
            movies.sortedWith(compareByDescending<VodStream> { it.rating ?: -1.0 }.thenBy { fold(it.name) })
    }

    fun sortSeries(series: List<Series>, sort: VodSort): List<Series> = when (sort) {
        VodSort.RecentlyAdded ->
            series.sortedWith(compareByDescending<Series> { it.lastModified ?: Long.MIN_VALUE }.thenBy { fold(it.name) })
        VodSort.AtoZ -> series.sortedBy { fold(it.name) }
        VodSort.Rating ->
            series.sortedWith(compareByDescending<Series> { it.rating ?: -1.0 }.thenBy { fold(it.name) })
    }

    /**
     * Integer cross-multiplication avoids floating point. With durationMs 100000, positionMs 95000
     * gives 9500000 >= 9500000, so it is finished. A zero or negative duration is never finished.
     */
    fun isFinished(p: ResumePoint): Boolean =
        p.durationMs > 0 && p.positionMs * 100 >= p.durationMs * FINISHED_PERCENT

    /** The unfinished resume rows joined back to their movie/episode, most-recently-watched first. */
    fun continueWatching(
        entries: List<WatchEntry>,
        movies: List<VodStream>,
        episodes: Map<Long, EpisodeRef>,
    ): List<ContinueItem> {
        val movieById = movies.associateBy { movieContentId(it.streamId) }
        // The sort is stable, so entries with equal lastWatchedMs keep their input order.
        return entries.asSequence()
            .filter { it.point.positionMs > 0 && !isFinished(it.point) }
            .sortedByDescending { it.lastWatchedMs }
            .mapNotNull { e ->
                val id = e.point.contentId
                // Movie ids are looked up first. Anything else must carry the episode prefix and a
                // numeric id, or it is dropped.
                movieById[id]?.let { ContinueItem.MovieItem(it, e.point, e.lastWatchedMs) }
                    ?: id.takeIf { it.startsWith("episode:") }
                        ?.removePrefix("episode:")
                        ?.toLongOrNull()
                        ?.let { episodes[it] }
                        ?.let { ContinueItem.EpisodeItem(it, e.point, e.lastWatchedMs) }
            }
            .toList()
    }

    /** Next episode in season order, rolling to the first episode of the next season. Null at the end of the series. */
    fun nextEpisode(info: SeriesInfo, current: Episode): Episode? {
        val sameSeason = info.episodes[current.season].orEmpty().sortedBy { it.number }
        // This needs a strictly greater number, so another episode with the same number is
        // skipped.
        sameSeason.firstOrNull { it.number > current.number }?.let { return it }
        return info.episodes.keys.sorted()
            .filter { it > current.season }
            .firstNotNullOfOrNull { s -> info.episodes[s].orEmpty().minByOrNull { it.number } }
    }

    /**
     * The episode to start for a series: an in-progress episode if there is one, otherwise the one
     * after the last finished, else the very first episode. All state is passed in so this stays pure.
     */
    fun episodeToPlay(info: SeriesInfo, resume: Map<Long, ResumePoint>): Episode? {
        // Seasons are flattened in ascending key order, each sorted by number, so "last" below
        // means furthest into the series.
        val all = info.episodes.keys.sorted()
            .flatMap { s -> info.episodes[s].orEmpty().sortedBy { it.number } }
        if (all.isEmpty()) return null
        // This picks the in-progress episode latest in season order, not the one watched most
        // recently.
        all.lastOrNull { resume[it.id]?.let { p -> p.positionMs > 0 && !isFinished(p) } == true }?.let { return it }
        // If the last finished episode ends the series, nextEpisode returns null and this falls
        // through to the first episode.
        all.lastOrNull { resume[it.id]?.let(::isFinished) == true }?.let { nextEpisode(info, it)?.let { n -> return n } }
        return all.first()
    }
}
