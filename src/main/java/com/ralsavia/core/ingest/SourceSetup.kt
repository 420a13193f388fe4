package com.ralsavia.core.ingest

import java.net.URI

/**
 * How a source's address and secret are stored, and the [SourceInput] rebuilt from them.
 * Kinds are `m3u`, `xtream` and `stalker`. Xtream keeps its password and Stalker its MAC in the
 * vault; an M3U link that carries credentials (user info or a query) goes to the vault whole and
 * only its bare address is stored. Unusable values throw IllegalArgumentException.
 */
object SourceSetup {

    /** Where a source lives: the [serverUrl] stored in plain, and the [secretLink] for the vault. */
    data class Location(val serverUrl: String, val secretLink: String?)

    fun isSupportedKind(kind: String): Boolean = kind == "m3u" || kind == "xtream" || kind == "stalker"

    /** The host shown for a source; a file shows its name. */
    fun displayHost(url: String): String {
        val u = url.trim()
        val host = runCatching { URI(if ("://" in u) u else "http://$u").host }.getOrNull()
        return host ?: u.substringBefore('?').trimEnd('/').substringAfterLast('/')
    }

    fun storedLocation(kind: String, url: String): Location {
        require(isSupportedKind(kind)) { "Unsupported source type" }
        val u = url.trim()
        require(u.isNotEmpty()) { "Address is missing" }
        return when (kind) {
            "xtream" -> Location(XtreamAccount(u, "", "").baseUrl, null)
            "stalker" -> Location(u, null)
            else -> {
                val uri = try {
                    URI(u)
                } catch (e: Exception) {
                    throw IllegalArgumentException("Invalid playlist address")
                }
                require(uri.scheme?.lowercase() in setOf("http", "https", "file")) { "Invalid playlist address" }
                if (uri.rawUserInfo == null && uri.rawQuery == null) Location(u, null)
                else Location(URI(uri.scheme, null, uri.host, uri.port, uri.path, null, null).toString(), u)
            }
        }
    }

    /** EPG URLs in the one text column, one a line. */
    fun encodeEpgUrls(urls: List<String>): String =
        urls.map(String::trim).filter(String::isNotEmpty).distinct().joinToString("\n")

    fun decodeEpgUrls(text: String?): List<String> =
        text.orEmpty().lines().map(String::trim).filter(String::isNotEmpty)

    /** [password] is the vault's secret: the Xtream password, the Stalker MAC or the M3U link. */
    fun buildInput(
        id: String,
        kind: String,
        serverUrl: String,
        username: String?,
        password: String?,
        epgUrls: List<String>,
    ): SourceInput = when (kind) {
        "xtream" -> {
            require(!username.isNullOrBlank() && !password.isNullOrBlank()) { "Login is missing" }
            SourceInput.Xtream(id, XtreamAccount(serverUrl, username, password), epgUrls)
        }
        "stalker" -> {
            require(!password.isNullOrBlank()) { "MAC address is missing" }
            SourceInput.Stalker(id, serverUrl, password, epgUrls)
        }
        "m3u" -> SourceInput.M3u(id, password?.takeIf { it.isNotBlank() } ?: serverUrl, epgUrls)
        else -> throw IllegalArgumentException("Unsupported source type")
    }
}
