package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant

/**
 * The Sports view: which sports events are on now, or start soon, across
 * all channels.
 *
 * Pure over channels + [Airing]s, so like [Watchlist] it needs no Android.
 *
 * An airing counts when its channel is a sports channel (by group or name),
 * when its title reads like a sporting event, or when it names one of your
 * followed teams. "On now" uses [Airing.covers].
 */
object SportsView {

    /** Group-title words that mean "this channel is a sports channel". */
    private val groupWords = listOf(
        "sport", "nfl", "nba", "nhl", "mlb", "soccer", "football", "hockey", "baseball",
        "basketball", "espn", "tsn", "sportsnet", "golf", "tennis", "racing", "ufc",
        "boxing", "cricket", "rugby",
    )

    /**
     * Title words that mean "this airing is a sporting event", for content
     * on a non-sports channel.
     */
    private val titleWords = listOf(
        " vs ", " vs. ", " v ", " @ ",
        "nfl", "nba", "nhl", "mlb", "mls", "premier league", "champions league",
        "la liga", "serie a", "bundesliga", "ufc", "wwe", "formula 1", "f1",
        "grand prix", "nascar", "pga", "tennis", "cricket", "rugby", "boxing",
        "world cup", "playoff",
    )

    /** Does this channel carry sport? Read off its groups and its name. */
    fun isSportsChannel(channel: Channel): Boolean =
        (channel.groups + channel.name).any { g ->
            val l = g.lowercase()
            // Plain substring test on the lowercased text, so "Fox Sports 1" counts through
            // "sport" and "ESPN2" through "espn".
            groupWords.any { l.contains(it) }
        }

    /** Does this airing read as a sporting event ("X vs Y", a league)? */
    fun looksLikeEvent(title: String): Boolean {
        // Padding with spaces lets " vs ", " v " and " @ " match as the first or last word too,
        // e.g. "Lions v" becomes " lions v ".
        val l = " ${title.lowercase()} "
        return titleWords.any { l.contains(it) }
    }

    /**
     * Is one of your followed teams named in [title]? Returns the team, for
     * labelling and ranking.
     *
     * Matches whole normalised words rather than substrings, so a short team
     * name does not light up inside a longer, unrelated word.
     */
    fun favouriteIn(title: String, teams: Collection<String>): String? {
        // Normalising turns punctuation into single spaces, so " $n " finds a team as a whole
        // word: "Jets" matches "NY Jets at Bills" but not "Jetsons".
        val hay = " ${Watchlist.normalise(title)} "
        return teams.firstOrNull { t ->
            val n = Watchlist.normalise(t)
            // Without this guard a blank team would give "  ", which matches a title that
            // normalises to nothing. The first team in [teams] order wins.
            n.isNotEmpty() && hay.contains(" $n ")
        }
    }

    /**
     * Sports events that have not ended and start within [horizon] of [now],
     * live first, then followed teams, then by start time and airing id.
     */
    fun events(
        channels: Collection<Channel>,
        airings: Collection<Airing>,
        now: Instant,
        favouriteTeams: Collection<String> = emptyList(),
        /** How far ahead counts as "soon". */
        horizon: Duration = Duration.ofHours(48),
    ): List<SportsEvent> {
        // Airings whose channel is not in [channels] are dropped. With duplicate ids, the last
        // channel wins.
        val byId = channels.associateBy { it.id }
        // The horizon end is inclusive: with now 20:00 and 48 hours, a start at 20:00 two days
        // later still counts.
        val until = now.plus(horizon)
        return airings.asSequence()
            .filter { a ->
                byId[a.channelId] ?: return@filter false
                // Skip finished airings and those starting after the horizon.
                a.end.isAfter(now) && !a.start.isAfter(until)
            }
            .mapNotNull { a ->
                val ch = byId[a.channelId]!!
                // Worked out even on sports channels, so a followed game still gets its label and
                // ranks higher.
                val team = favouriteIn(a.title, favouriteTeams)
                val qualifies = isSportsChannel(ch) || looksLikeEvent(a.title) || team != null
                return@mapNotNull if (!qualifies) null else SportsEvent(ch, a, a.covers(now), team)
            }
            .sortedWith(
                compareByDescending<SportsEvent> { it.live }
                    /**
                     * A followed team's game should not be below an
                     * unrelated one that happens to start a minute earlier.
                     */
                    .thenByDescending { it.favourite != null }
                    .thenBy { it.airing.start }
                    /** Stable tie-break. */
                    .thenBy { it.airing.id },
            )
            .toList()
    }
}
