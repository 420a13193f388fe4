/*
 * Converts a Backup to and from a versioned JSON document. encode writes every Backup field into
 * one JSON object. decode wraps parse so that every failure comes back as a BackupFormatException.
 * parse first checks the format tag and the version. It then reads sources, favourites and the two
 * string maps strictly, so one bad entry fails the whole restore. Rules are read leniently, and a
 * missing or non-array list becomes empty.
 */
package com.ralsavia.core.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Serialises/deserialises a [Backup] to the `lotepg-backup` JSON format using
 * `kotlinx.serialization` json. `encode` is pure and `decode` returns a [Result] with a typed
 * [BackupFormatException].
 *
 * Per-source credentials: a plaintext `passwordPlaintext` on each source is emitted ONLY when the
 * caller explicitly opts in (`includeSecrets=true`); otherwise passwords are dropped entirely.
 */
object BackupCodec {

    const val FORMAT = "lotepg-backup"
    /**
     * decode accepts only this exact number. For example, version 2 gets the update message and
     * version 0 is rejected as unsupported.
     */
    const val VERSION = 1
    const val PASSWORD_FIELD = "passwordPlaintext"

    fun encode(backup: Backup, includeSecrets: Boolean): String {
        val root = buildJsonObject {
            put("format", FORMAT)
            put("version", VERSION)
            // parse never reads this flag, and restores a password whenever the password field is
            // present.
            put("includesSecrets", includeSecrets)
            putJsonArray("sources") {
                for (s in backup.sources) add(buildJsonObject {
                    put("id", s.id); put("kind", s.kind); put("name", s.name)
                    put("serverUrl", s.serverUrl)
                    // A null username is omitted rather than written as JSON null, and decode
                    // reads it back as optional.
                    s.username?.let { put("username", it) }
                    putJsonArray("epgUrls") { s.epgUrls.forEach { add(JsonPrimitive(it)) } }
                    // The password is written only when includeSecrets is true and the source
                    // actually has one.
                    if (includeSecrets) s.password?.let { put(PASSWORD_FIELD, it) }
                })
            }
            putJsonArray("rules") {
                for (r in backup.rules) add(buildJsonObject {
                    // The rule body is delegated to RuleCodec.toJson, and parse reverses it with
                    // RuleCodec.ruleFrom.
                    put("rule", RuleCodec.toJson(r.rule))
                    r.sourceId?.let { put("sourceId", it) }
                    put("position", r.position)
                })
            }
            putJsonArray("favourites") { backup.favourites.forEach { add(JsonPrimitive(it)) } }
            // decode requires each value in these objects to be a JSON string, otherwise it fails
            // naming the key.
            putJsonObject("epgOverrides") { backup.epgOverrides.forEach { (k, v) -> put(k, v) } }
            putJsonObject("settings") { backup.settings.forEach { (k, v) -> put(k, v) } }
        }
        return root.toString()
    }

    /**
     * The specific catch must come first so its user-facing message survives. Anything else, such
     * as malformed JSON, gets the generic message.
     */
    fun decode(text: String): Result<Backup> = try {
        Result.success(parse(text))
    } catch (e: BackupFormatException) {
        Result.failure(e)
    } catch (e: Exception) {
        Result.failure(BackupFormatException("This file is not a readable backup."))
    }

    private fun parse(text: String): Backup {
        val root = Json.parseToJsonElement(text) as? JsonObject
            ?: throw BackupFormatException("This file is not a backup.")
        if (root.str("format") != FORMAT) throw BackupFormatException("This file is not a lotepg-backup file.")
        // Only an integer-valued JSON primitive is accepted as the version.
        val version = (root["version"] as? JsonPrimitive)?.intOrNull
            ?: throw BackupFormatException("The backup has no version number.")
        if (version > VERSION) throw BackupFormatException(
            "This backup was made by a newer version of the app (backup version $version, this app reads up to $VERSION). Update the app to restore it."
        )
        if (version < VERSION) throw BackupFormatException("Unsupported backup version $version.")

        // Returning Nothing lets this sit on the right of ?: wherever a required value is absent.
        fun missing(what: String): Nothing = throw BackupFormatException("The backup is damaged: $what is missing a required field.")

        val sources = root.arr("sources").map {
            val o = it as? JsonObject ?: missing("a source")
            BackupSource(
                id = o.str("id") ?: missing("a source"),
                kind = o.str("kind") ?: missing("a source"),
                name = o.str("name") ?: missing("a source"),
                serverUrl = o.str("serverUrl") ?: missing("a source"),
                username = o.str("username"),
                epgUrls = o.strings("epgUrls") ?: emptyList(),
                password = o.str(PASSWORD_FIELD),
            )
        }
        // Rules the codec no longer recognises are skipped rather than failing the whole restore.
        val rules = root.arr("rules").mapNotNull {
            val o = it as? JsonObject ?: missing("a rule")
            // A rule that ruleFrom returns null for is dropped. A rule with no "rule" object still
            // fails the whole decode, and a missing position becomes 0.
            val rule = RuleCodec.ruleFrom(o.obj("rule") ?: missing("a rule")) ?: return@mapNotNull null
            BackupRule(rule, sourceId = o.str("sourceId"), position = (o["position"] as? JsonPrimitive)?.intOrNull ?: 0)
        }
        // Any non-string entry fails the decode instead of being skipped.
        val favourites = root.arr("favourites").map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: missing("the favourites list") }
        // An absent or non-object key yields an empty map.
        fun stringMap(key: String) = (root[key] as? JsonObject)?.mapValues { (_, v) -> (v as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: missing(key) } ?: emptyMap()
        val epgOverrides = stringMap("epgOverrides")
        val settings = stringMap("settings")

        return Backup(sources, rules, favourites, epgOverrides, settings)
    }

    /**
     * A missing or non-array value becomes an empty list, so absent sections decode as empty.
     */
    private fun JsonObject.arr(key: String): List<JsonElement> = (this[key] as? JsonArray)?.toList() ?: emptyList()
}
