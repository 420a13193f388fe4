package com.ralsavia.core.ingest

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * A server's answer. One that is not JSON at all, such as an error page, is an IOException with
 * [message], like a failed request.
 */
fun Json.parseAnswer(text: String, message: String): JsonElement = try {
    parseToJsonElement(text)
} catch (e: IllegalArgumentException) {
    throw IOException(message, e)
}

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
