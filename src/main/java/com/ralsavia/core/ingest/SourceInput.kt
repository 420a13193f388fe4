package com.ralsavia.core.ingest

/**
 * A configured source to ingest.
 *
 * Sealed so callers handle every source kind.
 */
sealed interface SourceInput {
    val id: String

    /** Additional guide URLs for this source. */
    val extraEpgUrls: List<String>

    data class Xtream(
        override val id: String,
        val account: XtreamAccount,
        override val extraEpgUrls: List<String> = emptyList(),
    ) : SourceInput

    data class M3u(
        override val id: String,
        val playlistUrl: String,
        override val extraEpgUrls: List<String> = emptyList(),
    ) : SourceInput

    /** Stalker/MAC portal source. Portal URL and [mac] are redacted in [toString]. */
    data class Stalker(
        override val id: String,
        val portalUrl: String, // portal URL -> redacted
        val mac: String, // device MAC -> redacted
        override val extraEpgUrls: List<String> = emptyList(),
    ) : SourceInput {
        /**
         * Rebuilt on every read. Because it is a body property, it is left out of equals, hashCode
         * and copy.
         */
        val account: StalkerAccount get() = StalkerAccount(portalUrl, mac)

        // Data class would derive a toString including url/mac; redact it.
        override fun toString(): String = "Stalker(id=$id, portal=***, mac=***)"
    }
}
