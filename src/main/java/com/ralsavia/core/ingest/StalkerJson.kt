/*
 * Parses portal responses into client models. Every public parser first unwraps the {"js": ...}
 * envelope through js(), which throws IOException when the parsed text is not an object with a js
 * key. List parsers then accept a bare array, an object's data array, or an object's values
 * through list(). Fields are read as primitive strings through str() and prim(), so numbers and
 * booleans arrive as their text, while nested objects and nulls count as missing. Items lacking
 * required fields are dropped instead of failing the whole list.
 */
package com.ralsavia.core.ingest

import java.io.IOException
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object StalkerJson {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // Portal envelope: { "js": ... }
    fun js(text: String): JsonElement =
        (json.parseAnswer(text, "Unexpected portal response") as? JsonObject)?.get("js")
            ?: throw IOException("Unexpected portal response")

    fun token(text: String): String {
        val o = js(text) as? JsonObject
        // A blank token counts as missing and raises LoginRejected, which separates a refused
        // login from a malformed reply that js() rejects with IOException.
        return o?.str("token")?.takeIf { it.isNotBlank() } ?: throw LoginRejected("Portal did not return a token")
    }

    fun profile(text: String): StalkerProfile {
        // A js value that is not an object yields an empty profile instead of an error.
        val o = js(text) as? JsonObject ?: return StalkerProfile(null, null, null, emptyMap())
        // raw keeps only primitive fields, as text; nested objects, arrays and nulls are left out.
        val raw = o.entries.mapNotNull { (k, v) -> v.prim()?.let { l -> k to l } }.toMap()
        return StalkerProfile(o.str("name") ?: o.str("login"), o.str("status"), o.str("end_date") ?: o.str("expire_billing_date"), raw)
    }

    fun genres(text: String): List<StalkerGenre> = list(js(text)).mapNotNull { (it as? JsonObject)
        ?.let { o -> o.str("id")?.let { id -> StalkerGenre(id, (o.str("title") ?: "").trim()) } } }

    fun channels(text: String): List<StalkerChannel> = list(js(text)).mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        StalkerChannel(
            id = o.str("id") ?: return@mapNotNull null,
            name = (o.str("name") ?: "").trim(),
            number = o.str("number")?.takeIf { it.isNotBlank() && it != "0" },
            cmd = (o.str("cmd") ?: "").trim(),
            logo = o.str("logo")?.trim()?.takeIf { it.isNotEmpty() },
            genreId = o.str("tv_genre_id")?.takeIf { it.isNotEmpty() },
            xmltvId = o.str("xmltv_id")?.trim()?.takeIf { it.isNotEmpty() },
            archive = o.str("tv_archive")?.let { t -> t != "0" && t.isNotEmpty() } ?: false,
            archiveHours = o.str("tv_archive_duration")?.toDoubleOrNull()?.toInt() ?: 0,
        )
    }

    @Throws(IOException::class)
    fun createLink(text: String): String {
        val cmd = (js(text) as? JsonObject)?.str("cmd")
            ?: throw IOException("Portal returned no stream link")
        return stripPrefix(cmd)
    }

    /** Some portals return `ffmpeg <url>`; plain `http://` is returned as-is. */
    fun stripPrefix(cmd: String): String {
        val t = cmd.trim()
        val head = t.substringBefore(' ')
        return if (t.contains(' ') && "://" !in head) t.substringAfter(' ').trim() else t
    }

    /** Short EPG: start_timestamp/stop_timestamp are seconds (UTC). */
    fun shortEpg(text: String): List<StalkerEpgEntry> = list(js(text)).mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        val startSecs = o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
        val stopSecs = o.str("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
        // Zero-length or reversed slots are skipped.
        if (stopSecs <= startSecs) return@mapNotNull null
        StalkerEpgEntry(
            title = o.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
            description = o.str("descr")?.trim()?.takeIf { it.isNotEmpty() },
            start = Instant.ofEpochSecond(startSecs),
            end = Instant.ofEpochSecond(stopSecs),
        )
    }

    private fun list(e: JsonElement): List<JsonElement> = when (e) {
        is JsonArray -> e
        is JsonObject -> e["data"] as? JsonArray ?: e.values.toList()
        else -> emptyList()
    }

    private fun JsonObject.str(key: String): String? = this[key]?.prim()

    private fun JsonElement.prim(): String? =
        if (this is JsonPrimitive && this !is JsonNull) contentOrNull else null
}
