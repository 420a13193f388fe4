package com.ralsavia.core.ingest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Compares the app's version to the one in the remote registry (`app.latestVersion`, `app.downloadUrl`).
 * Read-resilient — a missing field or malformed JSON yields `null` (no update), never an exception.
 */
object AppUpdate {
    /** The candidate version is strictly newer than [current]. */
    fun isNewer(candidate: String, current: String): Boolean = compare(candidate, current) > 0

    /** Semver-ish compare of "major.minor.patch" (a pre-release `-suffix` ranks below its release). */
    fun compare(a: String, b: String): Int {
        val pa = parse(a)
        val pb = parse(b)
        for (i in 0 until maxOf(pa.first.size, pb.first.size)) {
            // Missing parts count as 0, so "1.2" equals "1.2.0".
            val c = (pa.first.getOrElse(i) { 0 }).compareTo(pb.first.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return when {
            pa.second == pb.second -> 0
            // If a is the pre-release and b is not, a ranks lower.
            pa.second -> -1 // release outranks a pre-release with the same numbers
            else -> 1
        }
    }

    private fun parse(v: String): Pair<List<Int>, Boolean> {
        val core = v.trim().removePrefix("v").removePrefix("V")
        // Only leading digits count, so "2rc" reads as 2, and an empty or non-numeric part reads
        // as 0.
        val nums = core.substringBefore('-').substringBefore('+').split('.')
            .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        // A hyphen after '+' is build metadata, so "1.0.0+b-5" is a release. The suffix text is
        // never compared, so "1.0.0-alpha" equals "1.0.0-beta".
        val pre = core.substringBefore('+').contains('-')
        return nums to pre
    }

    /** The advertised update from raw registry JSON, or `null` if none / it can't be read. */
    fun fromRegistry(json: String?): UpdateInfo? {
        if (json.isNullOrBlank()) return null
        return try {
            val root = Json.parseToJsonElement(json) as? JsonObject ?: return null
            val app = root.obj("app") ?: return null
            val version = app.str("latestVersion")?.trim().orEmpty()
            if (version.isEmpty()) return null
            // Only an http(s) download link is passed on; anything else is dropped.
            val dl = app.str("downloadUrl")?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            UpdateInfo(version, dl)
        } catch (e: Exception) {
            null
        }
    }

    /** The advertised update only if it's strictly newer than [currentVersion]. */
    fun newerThan(json: String?, currentVersion: String): UpdateInfo? =
        fromRegistry(json)?.takeIf { isNewer(it.latestVersion, currentVersion) }
}
