package com.ralsavia.core.model

import java.text.Normalizer

/**
 * Pure smart-view classification.
 *
 * Matching is WORD-based and matches the same way for every view: a channel's
 * categories, groups and name are split into normalized (lower-cased,
 * accent-stripped) words, and a word matches when it is in the view's exact
 * set or starts with one of its prefixes — `movies-hd`, `movie1`, `sportsnet`
 * and `sport2` all match their view through a prefix. The lists hold English
 * and French words.
 */
object SmartViews {
    /**
     * An exact entry must equal the whole word: "info" matches "info" but not "infomercial". A
     * prefix matches any word that starts with it.
     */
    private class Table(val prefixes: List<String>, val exact: Set<String>)

    /**
     * Entries must be lower-case ASCII letters and digits, because words() yields only [a-z0-9]
     * runs. An entry containing an accent or a space could never match. "Cinéma" normalizes to
     * "cinema" before matching.
     */
    private val tables = mapOf(
        SmartView.Movies to Table(
            // → matches movie, movies, film, filme, films, cinema, cinéma, …
            prefixes = listOf("movie", "film", "cinema", "cine", "feature"),
            exact = setOf("flick", "flicks", "western", "thriller"),
        ),
        SmartView.Sports to Table(
            // → matches sport, sports, sportsnet, basketball, basket, …
            prefixes = listOf(
                "sport", "football", "soccer", "hockey", "basket", "baseball", "golf", "tennis",
                "racing", "rugby", "cricket", "boxing", "wrestl", "olympi", "motorsport",
                "formula", "nascar", "cyclisme", "natation",
            ),
            exact = setOf("nfl", "nba", "nhl", "mlb", "ufc", "mma", "f1", "fifa", "uefa", "ligue", "rds", "tsn"),
        ),
        SmartView.Kids to Table(
            // → matches kids, kid, kids-hd, youth, youthplex, toddler, …
            prefixes = listOf(
                "kid", "child", "enfant", "jeunesse", "junior", "cartoon", "dessin",
                "preschool", "toddler", "youth",
            ),
            exact = setOf("jeunes", "famille", "family", "disney", "nick", "nickelodeon", "teletoon"),
        ),
        SmartView.News to Table(
            // → matches news, news24, information, meteo, weather, …
            prefixes = listOf(
                "news", "nouvelle", "actualit", "journal", "headline",
                "weather", "meteo", "informations",
            ),
            exact = setOf("info", "infos", "information", "cnn", "bbc"),
        ),
    )

    /** Lower-cased words, accents stripped — the unit every rule matches. */
    fun words(text: String): List<String> =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            .split(Regex("[^a-z0-9]+"))
            .filter { it.isNotEmpty() }

    /** True when any text's words hit the view's exact set or a prefix. */
    fun matchesText(view: SmartView, texts: Iterable<String>): Boolean {
        // Catchup has no table and gets false here; matches() handles it separately.
        val table = tables[view] ?: return false
        // Empty texts, or texts with no letters or digits, give false.
        return texts.any { text ->
            words(text).any { word ->
                word in table.exact || table.prefixes.any { word.startsWith(it) }
            }
        }
    }

    /**
     * The extra categories are checked only for text views. For example, the name "Sportsnet 360"
     * splits into "sportsnet" and "360", and "sportsnet" starts with "sport", so it matches
     * Sports.
     */
    fun matches(view: SmartView, channel: Channel, categories: Collection<String> = emptyList()): Boolean = when (view) {
        SmartView.Catchup -> channel.catchup != null
        // Categories, group titles and the channel name all count.
        else -> matchesText(view, categories + channel.groups + channel.name)
    }
}
