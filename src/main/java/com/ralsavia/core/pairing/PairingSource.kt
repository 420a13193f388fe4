/*
 * Models a pairing source as one of three variants whose toString overrides mask usernames,
 * passwords, MACs and playlist URLs, leaving server and portal addresses readable.
 */
package com.ralsavia.core.pairing

/**
 * Being sealed, a when-expression covering all three variants needs no else branch.
 */
sealed interface PairingSource {
    data class Xtream(val server: String, val username: String, val password: String) : PairingSource {
        override fun toString(): String = "Xtream(server=$server, username=***, password=***)"
    }
    data class M3u(val url: String) : PairingSource {
        override fun toString(): String = "M3u(url=***)"
    }
    data class Stalker(val portalUrl: String, val mac: String) : PairingSource {
        override fun toString(): String = "Stalker(portalUrl=$portalUrl, mac=***)"
    }
}
