/*
 * Turns a VodCatalog and its fetch time into a compact JSON string and back, so the catalog can be
 * cached as text. encode writes an envelope with a version, the timestamp and short keys such as
 * "mc", "sc", "ext" and "mod". decode reads the same keys through small helpers that turn a
 * missing or wrong-typed value into null or an empty list. Items without a usable id are dropped,
 * while a bad version, a missing timestamp or unparseable text makes decode return null. The key
 * names used by encode and decode must match.
 */
package com.ralsavia.core.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Pure, Android-free serializer for the cached VOD catalog, written as a plain JSON envelope.
 *
 * The snapshot is versioned so a shape change invalidates old caches cleanly.
 */
object VodCatalogCodec {
    /**
     * decode rejects any snapshot whose "v" differs from this value; a cache written with 1 reads
     * as absent once VERSION becomes 2.
     */
    const val VERSION = 1

    fun encode(catalog: VodCatalog, fetchedAtMs: Long): String = buildJsonObject {
        put("v", JsonPrimitive(VERSION))
        put("fetchedAt", JsonPrimitive(fetchedAtMs))
        put("mc", cats(catalog.movieCategories))
        put("sc", cats(catalog.seriesCategories))
        put("movies", buildJsonArray {
            for (m in catalog.movies) {
                add(buildJsonObject {
                    put("id", JsonPrimitive(m.streamId))
                    put("name", JsonPrimitive(m.name))
                    // Null optional fields are left out rather than written as JSON null, and
                    // decode reads a missing key back as null.
                    m.icon?.let { put("icon", JsonPrimitive(it)) }
                    m.rating?.let { put("rating", JsonPrimitive(it)) }
                    m.added?.let { put("added", JsonPrimitive(it)) }
                    put("cats", strings(m.categoryIds))
                    m.containerExtension?.let { put("ext", JsonPrimitive(it)) }
                })
            }
        })
        put("series", buildJsonArray {
            for (s in catalog.series) {
                add(buildJsonObject {
                    put("id", JsonPrimitive(s.seriesId))
                    put("name", JsonPrimitive(s.name))
                    s.cover?.let { put("cover", JsonPrimitive(it)) }
                    s.plot?.let { put("plot", JsonPrimitive(it)) }
                    s.genre?.let { put("genre", JsonPrimitive(it)) }
                    s.rating?.let { put("rating", JsonPrimitive(it)) }
                    s.lastModified?.let { put("mod", JsonPrimitive(it)) }
                    put("cats", strings(s.categoryIds))
                })
            }
        })
    }.toString()

    /** Returns null for a malformed or unknown-version snapshot (caller treats it as "no cache"). */
    fun decode(text: String): Pair<VodCatalog, Long>? = try {
        val root = Json.parseToJsonElement(text) as? JsonObject
        // A missing, non-numeric or different version makes the whole snapshot count as no cache.
        if (root == null || asLong(root["v"]) != VERSION.toLong()) {
            null
        } else {
            // This return exits decode itself, not a lambda, so a snapshot without a readable
            // timestamp yields null.
            val fetchedAt = asLong(root["fetchedAt"]) ?: return null
            val catalog = VodCatalog(
                movieCategories = readCats(root["mc"]),
                seriesCategories = readCats(root["sc"]),
                movies = objs(root["movies"]).mapNotNull { o ->
                    val id = asLong(o["id"]) ?: return@mapNotNull null
                    // A missing name becomes an empty string, while the nullable fields stay null.
                    VodStream(
                        streamId = id,
                        name = asString(o["name"]) ?: "",
                        icon = asString(o["icon"]),
                        rating = asDouble(o["rating"]),
                        added = asLong(o["added"]),
                        categoryIds = readStrings(o["cats"]),
                        containerExtension = asString(o["ext"]),
                    )
                },
                series = objs(root["series"]).mapNotNull { o ->
                    val id = asLong(o["id"]) ?: return@mapNotNull null
                    Series(
                        seriesId = id,
                        name = asString(o["name"]) ?: "",
                        cover = asString(o["cover"]),
                        plot = asString(o["plot"]),
                        genre = asString(o["genre"]),
                        rating = asDouble(o["rating"]),
                        lastModified = asLong(o["mod"]),
                        categoryIds = readStrings(o["cats"]),
                    )
                },
            )
            catalog to fetchedAt
        }
    } catch (e: Exception) {
        null
    }

    private fun cats(list: List<VodCategory>) = buildJsonArray {
        for (c in list) add(buildJsonObject {
            put("id", JsonPrimitive(c.id)); put("name", JsonPrimitive(c.name))
        })
    }

    private fun strings(list: List<String>) = buildJsonArray {
        for (s in list) add(JsonPrimitive(s))
    }

    private fun readCats(e: JsonElement?): List<VodCategory> =
        objs(e).mapNotNull { o ->
            val id = asString(o["id"]) ?: return@mapNotNull null
            VodCategory(id, asString(o["name"]) ?: "")
        }

    /**
     * Elements that are not JSON strings are dropped, so ["3", 4] reads as ["3"].
     */
    private fun readStrings(e: JsonElement?): List<String> =
        (e as? JsonArray)?.mapNotNull { asString(it) } ?: emptyList()

    /**
     * Entries that are not JSON objects are skipped instead of failing the decode.
     */
    private fun objs(e: JsonElement?): List<JsonObject> =
        (e as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

    /**
     * The isString check means the number 5 is not read as "5".
     */
    private fun asString(element: JsonElement?): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * longOrNull parses the primitive's content, so 1.5 or a non-numeric value gives null.
     */
    private fun asLong(element: JsonElement?): Long? = (element as? JsonPrimitive)?.longOrNull

    private fun asDouble(element: JsonElement?): Double? = (element as? JsonPrimitive)?.doubleOrNull
}
