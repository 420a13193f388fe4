package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serializer for [Rule].
 *
 * Decoding is defensive throughout: malformed or unrecognized documents
 * yield null rather than crashing.
 *
 * Wire format contract:
 * - Each stored value is a JSON object `{"v": <int>, "type": <discriminator>, ...}`.
 *   [VERSION] identifies this format. It is not currently branched on.
 * - The rule type discriminators (`"rename"`, `"move_to_group"`, ...) and the
 *   selector forms (`"id"`, `"ids"`, `"in_group"`, `"name_matches"`, `"group_matches"`)
 *   are matched by exact string when decoding; changing any of these strings
 *   breaks decoding of previously stored rules.
 */
object RuleCodec {

    /** Wire-format version stamped into every encoded rule (`"v"` key). */
    const val VERSION = 1

    /** Encodes a rule to its JSON wire format. */
    fun encode(rule: Rule): String = toJson(rule).toString()

    /**
     * Decodes a stored rule.
     *
     * @return the decoded rule, or null when [json] is not a well-formed rule
     *   object with a known `type` and all required fields present.
     */
    fun decode(json: String): Rule? = try {
        (Json.parseToJsonElement(json) as? JsonObject)?.let { ruleFrom(it) }
    } catch (e: Exception) {
        // Any parse failure, including malformed JSON text, ends here as null, so callers never
        // see an exception from decoding.
        null
    }

    // --- Rule <-> JSON ---------------------------------------------------

    internal fun toJson(rule: Rule): JsonObject = buildJsonObject {
        // The version is written into every rule, but ruleFrom never reads it, so a document with
        // any or no "v" decodes the same way.
        put("v", VERSION)
        when (rule) {
            is Rule.Rename -> {
                put("type", "rename")
                put("selector", selector(rule.selector))
                put("name", rule.name)
            }
            is Rule.CleanNames -> {
                put("type", "clean_names")
                put("stripPrefixes", rule.stripPrefixes)
                put("stripQualityTags", rule.stripQualityTags)
                // Empty prefix and suffix lists are left out; ruleFrom reads a missing key back as
                // an empty list, so these rules still round-trip unchanged.
                if (rule.prefixes.isNotEmpty()) put("prefixes", rule.prefixes.stringsArray())
                if (rule.suffixes.isNotEmpty()) put("suffixes", rule.suffixes.stringsArray())
            }
            is Rule.MoveToGroup -> {
                put("type", "move_to_group")
                put("selector", selector(rule.selector))
                put("group", rule.group)
            }
            is Rule.CrossList -> {
                put("type", "cross_list")
                put("selector", selector(rule.selector))
                put("group", rule.group)
            }
            is Rule.RenameGroup -> {
                put("type", "rename_group")
                put("from", rule.from)
                put("to", rule.to)
            }
            is Rule.Hide -> {
                put("type", "hide")
                put("selector", selector(rule.selector))
                put("reason", rule.reason)
            }
            is Rule.ContentFilter -> {
                put("type", "content_filter")
                put("keywords", rule.keywords.stringsArray())
                put("reason", rule.reason)
            }
            is Rule.GroupOrder -> {
                put("type", "group_order")
                put("groups", rule.groups.stringsArray())
            }
            is Rule.ChannelOrder -> {
                put("type", "channel_order")
                // Ids are stored as their raw string values and wrapped in ChannelId again when
                // decoded.
                put("ids", rule.ids.map { it.value }.stringsArray())
            }
        }
    }

    /**
     * Returns null for unknown types or missing required fields. Missing
     * `stripPrefixes`/`stripQualityTags` default to true, missing
     * `prefixes`/`suffixes` to empty lists.
     */
    @Suppress("CyclomaticComplexMethod")
    internal fun ruleFrom(o: JsonObject): Rule? { return when (o.str("type")) {
        "rename" -> Rule.Rename(
            selector = selectorFrom(o.obj("selector")) ?: return null,
            name = o.str("name") ?: return null,
        )
        "clean_names" -> Rule.CleanNames(
            stripPrefixes = o.bool("stripPrefixes") ?: true,
            stripQualityTags = o.bool("stripQualityTags") ?: true,
            prefixes = o.strings("prefixes") ?: emptyList(),
            suffixes = o.strings("suffixes") ?: emptyList(),
        )
        "move_to_group" -> Rule.MoveToGroup(
            selector = selectorFrom(o.obj("selector")) ?: return null,
            group = o.str("group") ?: return null,
        )
        "cross_list" -> Rule.CrossList(
            selector = selectorFrom(o.obj("selector")) ?: return null,
            group = o.str("group") ?: return null,
        )
        "rename_group" -> Rule.RenameGroup(
            from = o.str("from") ?: return null,
            to = o.str("to") ?: return null,
        )
        "hide" -> Rule.Hide(
            selector = selectorFrom(o.obj("selector")) ?: return null,
            reason = o.str("reason") ?: return null,
        )
        "content_filter" -> Rule.ContentFilter(
            keywords = o.strings("keywords") ?: return null,
            reason = o.str("reason") ?: return null,
        )
        "group_order" -> Rule.GroupOrder(
            groups = o.strings("groups") ?: return null,
        )
        "channel_order" -> try {
            // If ChannelId rejects even one id, the whole list is lost rather than just that
            // entry, and the rule decodes as null.
            Rule.ChannelOrder(ids = o.strings("ids")?.map { ChannelId(it) } ?: return null)
        } catch (e: IllegalArgumentException) {
            // An id rejected by ChannelId drops the whole rule.
            null
        }
        else -> null
    } }

    /**
     * The "type" strings and field keys here must stay in step with selectorFrom, or stored
     * selectors will stop decoding.
     */
    private fun selector(s: Selector): JsonObject = buildJsonObject {
        when (s) {
            is Selector.Id -> {
                put("type", "id")
                put("id", s.id.value)
            }
            is Selector.AnyOf -> {
                put("type", "ids")
                // The set is written in its iteration order; on decoding, toSet collapses any
                // duplicate ids.
                put("ids", s.ids.map { it.value }.stringsArray())
            }
            is Selector.InGroup -> {
                put("type", "in_group")
                put("group", s.group)
            }
            is Selector.NameMatches -> {
                put("type", "name_matches")
                put("pattern", s.pattern)
            }
            is Selector.GroupMatches -> {
                put("type", "group_matches")
                put("pattern", s.pattern)
            }
        }
    }

    /**
     * A missing or non-object "selector" gives null here, which makes every selector-based rule
     * decode as null.
     */
    private fun selectorFrom(o: JsonObject?): Selector? {
        o ?: return null
        return try {
            when (o.str("type")) {
                "id" -> Selector.Id(ChannelId(o.str("id") ?: return null))
                "ids" -> Selector.AnyOf(
                    (o.strings("ids") ?: return null).map { ChannelId(it) }.toSet(),
                )
                "in_group" -> Selector.InGroup(o.str("group") ?: return null)
                "name_matches" -> Selector.NameMatches(o.str("pattern") ?: return null)
                "group_matches" -> Selector.GroupMatches(o.str("pattern") ?: return null)
                else -> null
            }
        } catch (e: IllegalArgumentException) {
            // Rejected ids or selector values yield no selector.
            null
        }
    }

    /**
     * Element order is kept, which group_order and channel_order depend on.
     */
    private fun List<String>.stringsArray(): JsonArray = buildJsonArray { forEach { add(JsonPrimitive(it)) } }
}
