package com.ralsavia.core.ingest

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Only string primitives count, so a number or JSON null under the key gives null rather than its
 * text.
 */
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** Every element must be a string; null otherwise (key absent or malformed). */
fun JsonObject.strings(key: String): List<String>? {
    val a = this[key] as? JsonArray ?: return null
    // The return exits strings itself, so one non-string element voids the whole list; an empty
    // array gives an empty list.
    return a.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: return null }
}
