package com.ralsavia.core.ingest

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Routes playback of Stalker channels via a stable `stalker://<sourceId>/<cmd>`
 * placeholder, resolved to a real link when played (see [StalkerLinkResolver]).
 */
object StalkerLinks {
    private const val PREFIX = "stalker://"

    fun isStalker(url: String) = url.startsWith(PREFIX, ignoreCase = true)

    /**
     * The source id is encoded so a '/' in it can't shift the split that parse makes at the first
     * slash.
     */
    fun placeholder(sourceId: String, cmd: String): String =
        PREFIX + URLEncoder.encode(sourceId, "UTF-8") + "/" + URLEncoder.encode(cmd, "UTF-8")

    /** Split a placeholder back into (sourceId, cmd), or null if it isn't one. */
    fun parse(url: String): Pair<String, String>? {
        if (!isStalker(url)) return null
        val rest = url.substring(PREFIX.length)
        val slash = rest.indexOf('/')
        // This rejects an empty source id or an empty cmd.
        if (slash <= 0 || slash == rest.length - 1) return null
        return try {
            URLDecoder.decode(rest.substring(0, slash), "UTF-8") to
                URLDecoder.decode(rest.substring(slash + 1), "UTF-8")
        } catch (e: IllegalArgumentException) {
            // Bad percent escapes make this return null, as for a non-placeholder.
            null
        }
    }
}
