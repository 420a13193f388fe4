package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant

/** Pure guide/search operations. */
object Browse {

    /**
     * Now/Next for a channel relative to [at]: the airing in progress and the one
     * that follows it. Tolerant of overlaps and gaps — the current airing is the one
     * covering [at]; the next is the soonest airing starting at or after that current
     * airing ends (or at or after [at] if nothing covers it, e.g. mid-gap).
     */
    fun nowNext(channel: Channel, airings: List<Airing>, at: Instant): NowNextRow {
        // Sorting makes both firstOrNull calls pick the earliest start, so among overlapping
        // airings the earliest-starting one that covers [at] wins.
        val sorted = airings.sortedBy { it.start }
        val now = sorted.firstOrNull { it.covers(at) }
        val cursor = now?.end ?: at
        // The current airing is never returned as its own next.
        val next = sorted.firstOrNull { !it.start.isBefore(cursor) && it != now }

        val left = now?.let {
            // With a start of 20:00, an end of 21:00 and [at] at 20:58:30, 90s are left.
            val secs = Duration.between(at, it.end).seconds
            // Round partial minutes up so a programme with 90s left reads "2m", not "1m".
            secs.coerceAtLeast(0L).let { s -> s / 60 + if (s % 60 > 0) 1 else 0 }
        }
        val progress = now?.let {
            val total = Duration.between(it.start, it.end).seconds.toFloat()
            val elapsed = Duration.between(it.start, at).seconds.toFloat()
            // Not clamped. From 20:00 to 21:00 with [at] at 20:15, this is 900 / 3600 = 0.25.
            // Float division by a zero-length airing gives NaN rather than throwing.
            elapsed / total
        }
        return NowNextRow(channel, now, next, left, progress)
    }

    /** Derive an airing's lifecycle state from which windows it falls in. */
    fun state(airing: Airing, channel: Channel, at: Instant): AiringState {
        return when {
            airing.covers(at) -> AiringState.Live
            airing.start.isAfter(at) -> AiringState.Upcoming
            // Live and Upcoming are tested first, so only started airings reach this window. With
            // windowDays 7, an airing that started exactly 7 days ago is CatchUp, and one that
            // started 8 days ago is Past.
            channel.catchup != null &&
                !airing.start.isBefore(at.minus(Duration.ofDays(channel.catchup.windowDays.toLong()))) ->
                AiringState.CatchUp
            else -> AiringState.Past
        }
    }

    /**
     * The action set for an airing in the programme detail screen. [isFavorite] flips
     * between Add/Remove.
     */
    fun details(channel: Channel, airing: Airing, at: Instant, isFavorite: Boolean): ProgrammeDetails {
        val state = state(airing, channel, at)
        val actions = buildList {
            when (state) {
                AiringState.Live -> {
                    add(DetailAction.Watch)
                    if (channel.catchup != null) add(DetailAction.StartOver)
                    add(DetailAction.Record)
                    add(DetailAction.Follow)
                }
                AiringState.Upcoming -> {
                    add(DetailAction.Remind)
                    add(DetailAction.Record)
                    add(DetailAction.Follow)
                }
                AiringState.CatchUp -> add(DetailAction.PlayFromStart)
                AiringState.Past -> Unit
            }
            // Every state gets a favourites action, including Past.
            add(if (isFavorite) DetailAction.RemoveFromFavorites else DetailAction.AddToFavorites)
        }
        return ProgrammeDetails(channel, airing, state, actions)
    }

    /**
     * The chips a channel list can filter by: All, Favorites, Recents, then smart views
     * that would match something, then distinct groups, skipping ones that collide with
     * smart labels (case-insensitive).
     */
    fun filters(
        channels: List<Channel>,
        categories: Map<ChannelId, Collection<String>> = emptyMap(),
    ): List<ChannelFilter> {
        val smart = SmartView.entries
            .filter { view ->
                channels.any { SmartViews.matches(view, it, categories[it.id].orEmpty()) }
            }
            .map { ChannelFilter.Smart(it) }
        // This uses all smart labels, not only the matching ones, so a group named like an empty
        // smart view is still hidden.
        val smartLabels = SmartView.entries.map { it.label.lowercase() }.toSet()
        // Distinct runs on untrimmed names, so " News" and "News" both survive unless they collide
        // with a smart label.
        val groups = channels.flatMap { it.groups }
            .distinct()
            .filter { it.trim().lowercase() !in smartLabels }
            .map { ChannelFilter.Group(it) }
        return listOf(ChannelFilter.All, ChannelFilter.Favorites, ChannelFilter.Recents) + smart + groups
    }

    /**
     * Apply a [filter] to [channels]. Favorites and Recents preserve the order of the
     * caller's id lists, resolving each id to its channel and skipping any that are gone.
     * Group and smart filters preserve [channels] order.
     */
    fun apply(
        filter: ChannelFilter,
        channels: List<Channel>,
        favorites: List<ChannelId>,
        recents: List<ChannelId>,
        categories: Map<ChannelId, Collection<String>> = emptyMap(),
    ): List<Channel> = when (filter) {
        ChannelFilter.All -> channels
        // A duplicate id yields that channel twice.
        ChannelFilter.Favorites ->
            favorites.mapNotNull { id -> channels.firstOrNull { it.id == id } }
        ChannelFilter.Recents -> recents.mapNotNull { id -> channels.firstOrNull { it.id == id } }
        is ChannelFilter.Group -> channels.filter { filter.name in it.groups }
        is ChannelFilter.Smart -> channels.filter {
            SmartViews.matches(filter.view, it, categories[it.id].orEmpty())
        }
    }

    /**
     * Typed channel search: channel-number jump for digits and dots, otherwise a
     * case-insensitive name match — all space-separated words must appear; names
     * starting with the first word come first.
     */
    fun searchChannels(query: String, channels: List<Channel>): List<Channel> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Channels without a number never match. The sort is stable: for "10", the order is "10"
        // first, then shorter numbers, so "101" comes before "10.1".
        if (q.all { it.isDigit() || it == '.' }) {
            return channels
                .filter { it.displayNumber?.startsWith(q) == true }
                .sortedWith(compareBy({ it.displayNumber != q }, { it.displayNumber?.length ?: 0 }))
        }
        // The query is trimmed and non-empty, so words.first() exists. Only spaces split words.
        val words = q.lowercase().split(' ').filter { it.isNotBlank() }
        return channels
            .filter { c -> val n = c.name.lowercase(); words.all { it in n } }
            .sortedBy { !it.name.lowercase().startsWith(words.first()) }
    }

    /**
     * Global programme search: airings whose title contains [query] (case-insensitive)
     * and that have not ended yet, soonest first, at most [limit]. [airings] is the
     * cached guide per channel.
     */
    fun searchProgrammes(
        query: String,
        airings: Map<ChannelId, List<Airing>>,
        at: Instant,
        limit: Int = 50,
    ): List<Airing> {
        val q = query.trim().lowercase()
        if (q.length < 2) return emptyList()
        return airings.values.asSequence()
            .flatten()
            .filter { it.end.isAfter(at) && it.title.lowercase().contains(q) }
            .sortedBy { it.start }
            .take(limit)
            .toList()
    }
}
