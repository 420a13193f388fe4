package com.ralsavia.core.ingest

import java.time.Instant
import java.time.ZoneId
import java.io.IOException
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Pure, defensive decoders for Xtream Codes `player_api.php` responses. Xtream is
 * notorious for sloppy JSON — numbers and booleans come back as strings, fields
 * appear/vanish, short-EPG text is base64 — so every field is read leniently and a
 * malformed individual entry is skipped rather than failing the whole batch. No
 * I/O, no Android.
 *
 * Only live streams, categories, short-EPG, and account info are decoded here.
 */
object XtreamJson {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** `player_api.php` (no action) → account/server info. Throws if the response isn't a JSON object. */
    fun accountInfo(text: String): XtreamAccountInfo {
        val root = parse(text) as? JsonObject
            ?: throw IOException("Unexpected login response")
        // A missing or non-object user_info decodes as empty, so the result is not authenticated,
        // with null fields and no formats.
        val user = root["user_info"] as? JsonObject ?: JsonObject(emptyMap())
        val server = root["server_info"] as? JsonObject ?: JsonObject(emptyMap())
        return XtreamAccountInfo(
            authenticated = str(user, "auth") == "1",
            status = str(user, "status"),
            expiresAt = str(user, "exp_date")?.toLongOrNull()?.let(Instant::ofEpochSecond),
            maxConnections = str(user, "max_connections")?.toIntOrNull(),
            activeConnections = str(user, "active_cons")?.toIntOrNull(),
            allowedFormats = (user["allowed_output_formats"] as? JsonArray)?.mapNotNull(::prim) ?: emptyList(),
            serverTimezone = str(server, "timezone")?.let { runCatching { ZoneId.of(it) }.getOrNull() },
        )
    }

    /** `get_live_categories`. */
    fun categories(text: String): List<XtreamCategory> =
        array(text).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            XtreamCategory(
                id = str(o, "category_id") ?: return@mapNotNull null,
                name = str(o, "category_name").orEmpty().trim(),
            )
        }

    /** `get_live_streams`. */
    fun liveStreams(text: String): List<XtreamLiveStream> =
        array(text).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries without a numeric stream_id are skipped, just as categories need a
            // category_id.
            val streamId = str(o, "stream_id")?.toLongOrNull() ?: return@mapNotNull null
            // Merges the category_ids array with the single category_id field, array entries
            // first, duplicates dropped; e.g. ["3","7"] plus "3" gives ["3","7"].
            val ids = ((o["category_ids"] as? JsonArray)?.mapNotNull(::prim).orEmpty() +
                listOfNotNull(str(o, "category_id"))).distinct()
            // A num of "0" counts as absent, and archive days stay 0 unless tv_archive is exactly
            // "1".
            XtreamLiveStream(
                streamId = streamId,
                number = str(o, "num")?.takeIf { it != "0" },
                name = str(o, "name").orEmpty().trim(),
                icon = str(o, "stream_icon")?.trim()?.takeIf { it.isNotEmpty() },
                epgChannelId = str(o, "epg_channel_id")?.trim()?.takeIf { it.isNotEmpty() },
                categoryIds = ids,
                archiveDays = if (str(o, "tv_archive") == "1") str(o, "tv_archive_duration")?.toIntOrNull() ?: 0 else 0,
            )
        }

    /** `get_short_epg` → the rolling now/next set (titles/descriptions base64-decoded). */
    fun shortEpg(text: String): List<XtreamShortEpg> {
        // Unlike accountInfo, an unexpected shape here yields an empty list rather than an error;
        // malformed JSON still throws.
        val root = parse(text) as? JsonObject ?: return emptyList()
        val listings = root["epg_listings"] as? JsonArray ?: return emptyList()
        return listings.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val start = str(o, "start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            val stop = str(o, "stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            // Zero-length or inverted slots are dropped, as are entries missing either timestamp.
            if (stop <= start) return@mapNotNull null
            XtreamShortEpg(
                title = b64(str(o, "title")) ?: return@mapNotNull null,
                description = b64(str(o, "description")),
                start = Instant.ofEpochSecond(start),
                end = Instant.ofEpochSecond(stop),
            )
        }
    }

    private fun parse(text: String): JsonElement = json.parseAnswer(text, "Unexpected panel response")

    /** Some panels wrap arrays as `{"0": {...}, "1": {...}}` instead of `[...]`. */
    private fun array(text: String): JsonArray = when (val el = parse(text)) {
        is JsonArray -> el
        is JsonObject -> JsonArray(el.values.toList())
        else -> JsonArray(emptyList())
    }

    /** Base64-decodes [v], falling back to the raw text; blank results become null. */
    private fun b64(v: String?): String? {
        if (v == null) return null
        // If v is not valid base64 the decode throws and the raw text is kept as it is.
        val decoded = runCatching { String(Base64.getDecoder().decode(v), Charsets.UTF_8) }.getOrDefault(v)
        return decoded.trim().takeIf { it.isNotEmpty() }
    }

    private fun str(obj: JsonObject, key: String): String? = obj[key]?.let(::prim)

    /**
     * Numbers and booleans come back as their text, so 5 and "5" both read as "5"; nulls, objects
     * and arrays read as null.
     */
    private fun prim(element: JsonElement): String? =
        if (element is JsonPrimitive && element !is JsonNull) element.contentOrNull else null
}
