/*
 * Turns raw Xtream VOD and series response text into category, movie, series, detail, season and
 * episode values, returning empty lists or null instead of throwing when input is malformed or
 * oddly shaped. Each public entry point parses the text once, then reads fields only through the
 * str, long, int and double helpers, which turn missing, JSON null, non-primitive and blank values
 * into null. List endpoints go through array, so a top-level object is read as its values and a
 * parse failure gives an empty list. seriesInfo also merges declared seasons with seasons implied
 * by the episodes.
 */
package com.ralsavia.core.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Tiny lenient JSON extractors for the Xtream VOD/series endpoints. Numbers may arrive as strings,
 * ids may come via `category_id` or `category_ids`, and episode maps may be arrays; the payloads
 * nest (`movie_data`, `info`, `episodes` keyed by season), so a real parser is used.
 * Pure JVM — no Android.
 */
object XtreamVodJson {

    /**
     * This one configuration is used by every parse call; isLenient lets the tree parser accept
     * non-standard input such as unquoted strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // ───────────────────────── Generic ─────────────────────────

    fun categories(text: String): List<VodCategory> = array(text).mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        // Entries without a usable category_id are dropped, and a missing name becomes an empty
        // string rather than null.
        val id = str(o, "category_id") ?: return@mapNotNull null
        VodCategory(id = id, name = str(o, "category_name").orEmpty().trim())
    }

    // ───────────────────────── Movies ─────────────────────────

    fun vodStreams(text: String): List<VodStream> = array(text).mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        // stream_id may arrive as 123, "123" or "123.0", and all three give 123; items without it
        // are skipped.
        val id = long(o, "stream_id") ?: return@mapNotNull null
        VodStream(
            streamId = id,
            name = str(o, "name").orEmpty().trim(),
            icon = str(o, "stream_icon"),
            rating = double(o, "rating") ?: double(o, "rating_5based"),
            added = long(o, "added"),
            categoryIds = categoryIds(o),
            containerExtension = str(o, "container_extension"),
        )
    }

    /**
     * Returns null only when the root or its info member is not an object; movie_data is optional,
     * and its container_extension takes precedence over the one in info.
     */
    fun vodInfo(text: String): VodInfo? {
        val root = parse(text) as? JsonObject ?: return null
        val info = root["info"] as? JsonObject ?: return null
        val data = root["movie_data"] as? JsonObject
        // Each field takes its first key and falls back to the second only when the first is
        // absent or blank; for example a duration of "01:32:05" with no duration_secs gives 5525.
        return VodInfo(
            plot = str(info, "plot") ?: str(info, "description"),
            cast = str(info, "cast") ?: str(info, "actors"),
            director = str(info, "director"),
            genre = str(info, "genre"),
            releaseDate = str(info, "releasedate") ?: str(info, "release_date"),
            durationSecs = long(info, "duration_secs") ?: clock(str(info, "duration")),
            backdrop = first(info["backdrop_path"]) ?: str(info, "backdrop"),
            trailer = str(info, "youtube_trailer") ?: str(info, "trailer"),
            containerExtension = str(data, "container_extension") ?: str(info, "container_extension"),
        )
    }

    // ───────────────────────── Series ─────────────────────────

    fun series(text: String): List<Series> = array(text).mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        val id = long(o, "series_id") ?: return@mapNotNull null
        Series(
            seriesId = id,
            name = str(o, "name").orEmpty().trim(),
            cover = str(o, "cover"),
            plot = str(o, "plot"),
            genre = str(o, "genre"),
            rating = double(o, "rating") ?: double(o, "rating_5based"),
            lastModified = long(o, "last_modified"),
            categoryIds = categoryIds(o),
        )
    }

    /**
     * Returns null only when the text is not a JSON object; every other member may be absent.
     */
    fun seriesInfo(text: String): SeriesInfo? {
        val root = parse(text) as? JsonObject ?: return null

        // Seasons without a season_number are dropped.
        val seasons = asList(root["seasons"]).mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val n = int(o, "season_number") ?: return@mapNotNull null
            Season(number = n, name = str(o, "name"), cover = str(o, "cover"))
        }.sortedBy { it.number }

        // The `episodes` field may be a season-number-keyed object or an array with `season`
        // inside each episode; flatten either way.
        val episodes = sortedMapOf<Int, List<Episode>>()
        // A key of " 2 " becomes season 2, while non-numeric keys and array entries give a null
        // season, leaving the decision to the episode's own season field.
        val groups: List<Pair<Int?, JsonElement>> = when (val e = root["episodes"]) {
            is JsonObject -> e.entries.map { (k, v) -> k.trim().toIntOrNull() to v }
            is JsonArray -> e.map { null to it }
            else -> emptyList()
        }
        for ((keySeason, group) in groups) {
            // An object with its own "id" is one episode; any other object is taken as a map of
            // episodes, and its values are the episodes.
            val items = if (group is JsonObject && group["id"] != null) listOf(group) else asList(group)
            for (item in items) {
                val o = item as? JsonObject ?: continue
                val ep = episode(o, keySeason) ?: continue
                // Appending keeps arrival order, and episodes that share an id are not merged.
                episodes[ep.season] = (episodes[ep.season].orEmpty() + ep)
            }
        }
        // The sorted map keeps seasons ascending, and the stable sort keeps episodes with equal
        // numbers in arrival order.
        val finals = episodes.mapValues { (_, v) -> v.sortedBy { it.number } }

        // Synthesize a season for every episode season that `seasons` does not list.
        val known = seasons.map { it.number }.toSet()
        // If seasons lists 1 and 2 but episodes fall in 0 and 3, the result has seasons 0 through
        // 3, with a null name and cover for 0 and 3.
        val extra = finals.keys.filter { it !in known }.map { Season(it, null, null) }
        return SeriesInfo(seasons = (seasons + extra).sortedBy { it.number }, episodes = finals)
    }

    private fun episode(o: JsonObject, keySeason: Int?): Episode? {
        // The season comes from the episode itself, then from the group key, then defaults to 0; a
        // missing episode_num also gives 0.
        val id = long(o, "id") ?: return null
        val info = o["info"] as? JsonObject
        return Episode(
            id = id,
            season = int(o, "season") ?: keySeason ?: 0,
            number = int(o, "episode_num") ?: 0,
            title = str(o, "title").orEmpty().trim(),
            containerExtension = str(o, "container_extension"),
            plot = str(info, "plot"),
            durationSecs = long(info, "duration_secs") ?: clock(str(info, "duration")),
            image = str(info, "movie_image") ?: str(info, "cover_big"),
        )
    }

    // ───────────────────────── Internals ─────────────────────────

    private fun parse(text: String): JsonElement? = try { json.parseToJsonElement(text) } catch (e: Throwable) { null }

    /**
     * Wrapping asList means that a top-level object's values count as items.
     */
    private fun array(text: String) = JsonArray(asList(parse(text)))

    private fun asList(e: JsonElement?): List<JsonElement> = when (e) {
        is JsonArray -> e.toList()
        is JsonObject -> e.values.toList()
        else -> emptyList()
    }

    /**
     * Both sources are merged without duplicates, and a numeric 5 and a string "5" produce the
     * same text.
     */
    private fun categoryIds(o: JsonObject): List<String> {
        val multi = asList(o["category_ids"]).mapNotNull { prim(it) }
        return (multi + listOfNotNull(str(o, "category_id"))).distinct()
    }

    /**
     * Takes the first primitive in an array; an object yields null because prim rejects it.
     */
    private fun first(e: JsonElement?): String? = when (e) {
        is JsonArray -> e.firstNotNullOfOrNull { prim(it) }
        null -> null
        else -> prim(e)
    }

    /** `"01:32:05"` or `"92:05"` → seconds. Null when unparseable. */
    private fun clock(v: String?): Long? {
        if (v == null) return null
        // A non-numeric part makes the whole function return null from inside the lambda; "92:05"
        // gives 92*60+5 = 5525.
        val parts = v.split(':').map { it.trim().toLongOrNull() ?: return null }
        // A single bare number such as "5525" is rejected, as are strings with more than three
        // parts.
        if (parts.size !in 2..3) return null
        return parts.fold(0L) { acc, p -> acc * 60 + p }
    }

    private fun str(o: JsonObject?, key: String): String? = o?.get(key)?.let(::prim)?.trim()?.ifEmpty { null }

    /**
     * A decimal string is truncated toward zero, so "12.7" gives 12.
     */
    private fun long(o: JsonObject?, key: String): Long? = str(o, key)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }

    private fun int(o: JsonObject?, key: String): Int? = long(o, key)?.toInt()

    private fun double(o: JsonObject?, key: String): Double? = str(o, key)?.toDoubleOrNull()

    /**
     * JsonNull is itself a JsonPrimitive, so it is excluded explicitly; other primitives return
     * their content, so true becomes "true".
     */
    private fun prim(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
}
