package com.ralsavia.feature.onboarding

/**
 * One playlist as the user describes it in the app, before it touches the
 * ingest layer. Passwords, the portal and the MAC are secrets: implementations
 * of [PlaylistForm] redact them from [toString], so a form that lands in a
 * crash report or a log leaks nothing.
 */
sealed interface PlaylistForm {
    /**
     * It stays readable in every toString below.
     */
    val name: String

    /** The first problem with the form as a user-facing message, or null if it is valid. */
    fun validate(): String?

    /**
     * An M3U URL. The EPG is optional.
     */
    data class M3u(
        override val name: String,
        val playlistUrl: String,
        val epgUrl: String = "",
    ) : PlaylistForm {
        // Checks run in order and the first message wins; a blank EPG URL skips its check.
        override fun validate(): String? =
            FormRules.name(name)
                ?: FormRules.url(playlistUrl, "Playlist URL")
                ?: if (epgUrl.isBlank()) null else FormRules.url(epgUrl, "EPG URL")

        // The EPG URL is hidden too, even when blank.
        override fun toString(): String = "M3u(name=$name, url=***, epg=***)"
    }

    data class Xtream(
        override val name: String,
        val serverUrl: String,
        val username: String,
        val password: String,
    ) : PlaylistForm {
        override fun validate(): String? =
            FormRules.name(name)
                ?: FormRules.url(serverUrl, "Server URL")
                ?: when {
                    username.isBlank() -> "Enter your username."
                    // isEmpty, not isBlank: a password of spaces counts as entered and is passed
                    // on untrimmed.
                    password.isEmpty() -> "Enter your password."
                    else -> null
                }

        override fun toString(): String = "Xtream(name=$name, server=***, username=***, password=***)"
    }

    /**
     * A Stalker portal with its MAC address. [toSourceInput] has no engine
     * input for it.
     */
    data class Stalker(
        override val name: String,
        val portalUrl: String,
        val mac: String,
    ) : PlaylistForm {
        override fun validate(): String? =
            FormRules.name(name)
                ?: FormRules.url(portalUrl, "Portal URL")
                ?: if (FormRules.isMac(mac)) null
                else "Enter the MAC address as six pairs, like 00:1A:79:12:34:56."

        override fun toString(): String = "Stalker(name=$name, portal=***, mac=***)"
    }

    /** A playlist file reached through a `file://` URL. */
    data class LocalFile(
        override val name: String,
        val path: String,
    ) : PlaylistForm {
        val fileUrl: String get() = "file://${path.trim()}"

        override fun validate(): String? =
            FormRules.name(name) ?: if (path.isBlank()) "Choose a playlist file." else null

        override fun toString(): String = "LocalFile(name=$name, path=***)"
    }
}
