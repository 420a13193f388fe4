package com.ralsavia.core.ingest

import java.net.URI

/**
 * HLS playlist parser: reads the media sequence, target duration, end marker, init map,
 * encryption, variants and segments of a playlist.
 */
object HlsParser {

    /** True when [url]'s path is an HLS playlist. */
    fun isHlsUrl(url: String): Boolean {
        // Query and fragment are cut first, so "a.M3U8?token=x" still counts.
        val path = url.substringBefore('#').substringBefore('?').lowercase()
        return path.endsWith(".m3u8")
    }

    /** The highest-BANDWIDTH variant to follow, or null when there is none. */
    fun bestVariant(p: HlsPlaylist): HlsVariant? =
        p.variants.maxByOrNull { it.bandwidth }

    fun parse(text: String, baseUrl: String): HlsPlaylist {
        var mediaSequence = 0L
        var targetDuration = 0
        var ended = false
        var encrypted = false
        var initUri: String? = null
        var pendingDuration = 0.0
        var pendingBandwidth: Long? = null
        val segments = ArrayList<HlsSegment>()
        val variants = ArrayList<HlsVariant>()
        // Sequence numbering: MEDIA-SEQUENCE plus the running index.
        var next = 0L
        var nextSet = false

        // Lines are trimmed and blank ones dropped, so indentation never affects tag matching.
        for (line in text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    mediaSequence = line.substringAfter(':').trim().toLongOrNull() ?: 0L

                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    targetDuration = line.substringAfter(':').trim().toIntOrNull() ?: 0

                line.startsWith("#EXT-X-ENDLIST") -> ended = true

                line.startsWith("#EXT-X-MAP:") ->
                    attr(line, "URI")?.let { initUri = resolve(baseUrl, it) }

                line.startsWith("#EXT-X-KEY:") -> {
                    val method = attr(line, "METHOD")
                    if (method != null && !method.equals("NONE", ignoreCase = true)) encrypted = true
                }

                line.startsWith("#EXTINF:") -> {
                    // "#EXTINF:<duration>,[title]" — the title may itself contain commas.
                    val value = line.substringAfter(':').substringBefore(',').trim()
                    // An unparsable duration becomes 0.0. The value is reset after each segment,
                    // so a segment without EXTINF gets 0.0.
                    pendingDuration = value.toDoubleOrNull() ?: 0.0
                }

                line.startsWith("#EXT-X-STREAM-INF:") -> {
                    // A missing or unparsable BANDWIDTH becomes 0, not null, so the next URI still
                    // becomes a variant.
                    pendingBandwidth = attr(line, "BANDWIDTH")?.toLongOrNull() ?: 0L
                }

                // Any line not starting with # is a URI, and unknown tags are ignored.
                !line.startsWith("#") -> {
                    val uri = resolve(baseUrl, line)
                    if (pendingBandwidth != null) {
                        variants += HlsVariant(uri, pendingBandwidth)
                        pendingBandwidth = null
                    } else {
                        // Numbering starts from MEDIA-SEQUENCE as read at the first segment URI,
                        // so a later MEDIA-SEQUENCE tag does not renumber. For example, 100 gives
                        // 100, 101, 102.
                        if (!nextSet) { next = mediaSequence; nextSet = true }
                        segments += HlsSegment(sequence = next, uri = uri, durationSec = pendingDuration)
                        next++
                        pendingDuration = 0.0
                    }
                }
            }
        }

        return HlsPlaylist(variants, segments, targetDuration, ended, initUri, encrypted)
    }

    /** Extract the value of [name] from an `#EXT-X-...:` tag line's attribute list. */
    private fun attr(line: String, name: String): String? {
        val list = line.substringAfter(':')
        return Regex("""(?:^|,)$name=("([^"]*)"|[^,]*)""").find(list)?.let {
            val quoted = it.groupValues[2]
            if (quoted.isEmpty()) it.groupValues[1].trim('"') else quoted
        }
    }

    /** Resolve a segment/playlist reference against the playlist URL. */
    fun resolve(base: String, ref: String): String {
        // Spaces are encoded because java.net.URI rejects them, and a reference containing :// is
        // returned unchanged.
        val r = ref.trim().replace(" ", "%20")
        if (r.contains("://")) return r
        // Strip a fragment from the base before resolving.
        val baseClean = base.substringBefore('#').replace(" ", "%20")
        return try {
            URI(baseClean).resolve(r).toString()
        } catch (e: Exception) {
            // A malformed base or reference falls back to the raw reference.
            r
        }
    }
}
