package com.ralsavia.core.model

import java.text.Normalizer

/**
 * Following shows.
 *
 * Pure over airings + follows, so the whole feature is unit-testable with no
 * Android. Nothing here schedules a recording.
 */
object Watchlist {

    /** Strips accents, case, tags like "(New)", episode markers and punctuation. */
    fun normalise(title: String): String =
        Normalizer.normalize(title, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            // Tags such as "SHOW (New)", "NEWS (Live)"
            .replace(Regex("\\((new|live|repeat|rerun|hd)\\)"), " ")
            // "s04 e11" and everything after it
            .replace(Regex("\\bs\\d+\\s*e\\d+\\b.*$"), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    /**
     * The identity an airing matches under: its normalised title, scoped
     * with "@" and the channel only when [channelId] is given.
     */
    fun key(title: String, channelId: ChannelId?): String {
        // Example: "The News (Live)" gives "the news", or "the news@7" when scoped to channel 7.
        val name = normalise(title)
        val scope = channelId?.let { "@" + it.value } ?: ""
        return "$name$scope"
    }

    /**
     * With anyChannel, channelId is left null, so the follow matches the show on every channel.
     */
    fun follow(
        airing: Airing,
        anyChannel: Boolean = true,
        mode: FollowMode = FollowMode.Flag,
    ): FollowedShow =
        FollowedShow(
            key = key(airing.title, if (anyChannel) null else airing.channelId),
            title = airing.title.trim(),
            channelId = if (anyChannel) null else airing.channelId,
            mode = mode,
        )

    /**
     * Does [airing] belong to [follow]?
     *
     * A follow scoped to a channel matches only airings on that channel.
     */
    fun matches(follow: FollowedShow, airing: Airing): Boolean {
        val scope = follow.channelId
        if (scope != null && scope != airing.channelId) return false
        // Compares normalised titles, not the stored key. A title that normalises to empty never
        // matches anything.
        val want = normalise(follow.title)
        return want.isNotEmpty() && want == normalise(airing.title)
    }

    /** The follow that airs this, if any. A scoped match wins over an unscoped one. */
    fun match(follows: Collection<FollowedShow>, airing: Airing): FollowedShow? =
        follows.filter { matches(it, airing) }
            .maxByOrNull { if (it.channelId != null) 1 else 0 }

    fun isFollowed(follows: Collection<FollowedShow>, airing: Airing): Boolean =
        match(follows, airing) != null

    /**
     * The airings a follow list picks out of a catalogue, keyed by airing id,
     * with the follow that matched each.
     */
    fun flagged(
        follows: Collection<FollowedShow>,
        airings: Collection<Airing>,
    ): Map<String, FollowedShow> {
        // With no follows, nothing can match, so the airings are not scanned.
        if (follows.isEmpty()) return emptyMap()
        // Keeps the airings' iteration order. An airing id that repeats keeps its first position
        // but takes the later airing's follow.
        val out = LinkedHashMap<String, FollowedShow>()
        for (a in airings) {
            val f = match(follows, a) ?: continue
            out[a.id] = f
        }
        return out
    }
}
