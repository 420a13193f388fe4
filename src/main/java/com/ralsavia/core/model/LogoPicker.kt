/*
 * Chooses a channel logo URL from three candidate sources and filters out values that should show
 * as a placeholder. pick tries the user override, then the playlist, then XMLTV, and returns the
 * first candidate that clean accepts. clean rejects blank or junk words, oversized or non-image
 * data URIs, non-HTTP schemes, unparsable or hostless URLs, and placeholder file names. It
 * upgrades http to https for listed hosts.
 */
package com.ralsavia.core.model

import java.net.URI
import java.util.Locale

object LogoPicker {
    /** Longest data URI accepted as a logo. */
    const val MAX_DATA_URI_CHARS = 64 * 1024

    private val junkWords = setOf("null", "none", "undefined", "nil", "n/a")
    private val placeholderStems = setOf(
        "no_logo", "no-logo", "nologo",
        "no_image", "no-image", "noimage",
        "default", "placeholder", "blank", "missing"
    )

    /** The first usable logo among the candidates, in priority order. */
    fun pick(candidates: LogoCandidates, httpsHosts: Set<String> = emptySet()): PickedLogo? {
        // The list order sets the priority, so a usable override always wins over a playlist or
        // XMLTV logo.
        for ((source, raw) in listOf(
            LogoSource.UserOverride to candidates.userOverride,
            LogoSource.Playlist to candidates.playlist,
            LogoSource.Xmltv to candidates.xmltv
        )) {
            val url = clean(raw, httpsHosts) ?: continue
            return PickedLogo(url, source)
        }
        return null
    }

    /** A usable URL, or null for anything the UI should render as a placeholder. */
    fun clean(raw: String?, httpsHosts: Set<String> = emptySet()): String? {
        val url = raw?.trim().orEmpty()
        if (url.isEmpty()) return null
        val lower = url.lowercase(Locale.ROOT)
        if (lower in junkWords) return null
        // Data URIs return here, before parsing, so they skip the host and placeholder checks.
        if (lower.startsWith("data:")) {
            return url.takeIf { it.length <= MAX_DATA_URI_CHARS && lower.startsWith("data:image/") }
        }
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null
        val uri = try {
            URI(url)
        } catch (exception: Exception) {
            return null
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (isPlaceholder(uri.path)) return null
        // Hosts match case-insensitively, and the rewrite keeps everything after the scheme
        // unchanged.
        if (lower.startsWith("http://") && host in httpsHosts.map { it.lowercase(Locale.ROOT) }.toSet()) {
            return "https://" + url.substring("http://".length)
        }
        return url
    }

    private fun isPlaceholder(path: String?): Boolean {
        val name = (path ?: "").substringAfterLast('/').lowercase(Locale.ROOT)
        if (name.isEmpty()) return false
        // Only the last extension is dropped: "/img/no-logo.png" gives "no-logo", which matches.
        return name.substringBeforeLast('.') in placeholderStems
    }
}
