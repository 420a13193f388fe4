package com.ralsavia.core.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Serializzazione della selezione EPG salvata (regole + override).
// Json configuration con ignoreUnknownKeys + lenient.
//
// Schema:
//   {
//     "rules":     [Long, ...],
//     "overrides": [{"channel": String, "epg": String, "previous": String}, ...]
//   }
//
// `previous` è opzionale; gli override senza `channel` o `epg` stringa vengono scartati.

object WizardSaveCodec {

    /**
     * Lenient parsing also accepts unquoted keys and string values in hand-edited blobs.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun encode(saved: WizardSaved): String = buildJsonObject {
        put("rules", buildJsonArray { saved.ruleIds.forEach { add(JsonPrimitive(it)) } })
        put("overrides", buildJsonArray {
            saved.overrides.forEach { ov ->
                add(buildJsonObject {
                    put("channel", ov.channelId)
                    put("epg", ov.epgChannelId)
                    // A null previous is left out of the object, and decode reads a missing key
                    // back as null.
                    ov.previous?.let { put("previous", it) }
                })
            }
        })
    }.toString()

    /**
     * Decodifica un blob salvato. Ritorna null in caso di stringa null/blank,
     * di payload che non è un oggetto JSON o di payload corrotto.
     */
    fun decode(text: String?): WizardSaved? {
        if (text.isNullOrBlank()) return null
        // Malformed JSON returns null rather than throwing, so callers only need to check for
        // null.
        return try {
            // A valid JSON value that is not an object, such as an array, also yields null instead
            // of an empty selection.
            val o = json.parseToJsonElement(text) as? JsonObject ?: return null
            val ruleIds = (o["rules"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.longOrNull } ?: emptyList()
            val overrides = (o["overrides"] as? JsonArray)
                ?.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    // A number, boolean or JSON null here counts as missing, so the whole override
                    // is discarded.
                    val channel = (obj["channel"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                        ?: return@mapNotNull null
                    val epg = (obj["epg"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                        ?: return@mapNotNull null
                    // A non-string previous becomes null, but the override itself is kept.
                    val previous = (obj["previous"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    SavedOverride(channel, epg, previous)
                } ?: emptyList()
            WizardSaved(ruleIds, overrides)
        } catch (_: Exception) { null }
    }
}
