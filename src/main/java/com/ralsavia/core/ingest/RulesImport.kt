package com.ralsavia.core.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Parses an exported rules document.
 *
 * Each rule is decoded independently via [RuleCodec]; anything that can't be decoded is
 * dropped. Malformed documents parse as empty, never throw. The output is capped at
 * [MAX_RULES].
 */
object RulesImport {
    /** Format marker of a rules export. */
    const val FORMAT = "ralsavia-rules"
    const val MAX_RULES = 200

    fun parse(json: String): List<Rule> {
        val doc = try {
            // A top-level array or primitive is valid JSON but not a document, so it also yields
            // an empty list.
            Json.parseToJsonElement(json) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return emptyList()

        // Require the rules-export marker (not a random JSON file) and schema version 1.
        if (doc.str("format") != FORMAT) return emptyList()
        val version = (doc["version"] as? JsonPrimitive)?.intOrNull ?: return emptyList()
        if (version != 1) return emptyList()

        val rules = doc["rules"] as? JsonArray ?: return emptyList()
        // Capping after decoding means skipped entries use no slots; the lazy sequence stops
        // decoding once 200 rules are kept.
        return rules
            .asSequence()
            .mapNotNull { it as? JsonObject }
            .mapNotNull { RuleCodec.ruleFrom(it) }
            .take(MAX_RULES)
            .toList()
    }
}
