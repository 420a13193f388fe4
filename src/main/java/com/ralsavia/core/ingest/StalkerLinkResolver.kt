package com.ralsavia.core.ingest

import java.io.IOException

/**
 * Turns a `stalker://…` placeholder back into a real play link at playback time.
 * Holds one [StalkerClient] per source, reused while the account's endpoint and MAC stay the same.
 */
class StalkerLinkResolver(private val http: HeaderHttpFetcher) {

    private class Entry(val account: StalkerAccount, val client: StalkerClient)

    private val clients = HashMap<String, Entry>()

    fun handles(url: String): Boolean = StalkerLinks.isStalker(url)

    fun sourceId(url: String): String? = StalkerLinks.parse(url)?.first

    fun resolve(url: String, account: StalkerAccount): String {
        // Links that aren't placeholders pass through unchanged.
        if (!handles(url)) return url
        val (sourceId, cmd) = StalkerLinks.parse(url) ?: throw IOException("Malformed stream link")
        val client = clientFor(sourceId, account)
        // Locking the client keeps a retry's re-login from interleaving with another thread's
        // request on the same session.
        synchronized(client) {
            return try {
                client.createLink(cmd)
            } catch (e: IOException) {
                client.handshake() // re-login and retry once
                // A second failure is not caught and goes to the caller.
                client.createLink(cmd)
            }
        }
    }

    private fun clientFor(sourceId: String, account: StalkerAccount): StalkerClient = synchronized(clients) {
        val existing = clients[sourceId]
        // Only an endpoint or MAC change replaces the client. Other account changes keep the
        // cached one.
        if (existing != null && existing.account.endpoint == account.endpoint &&
            existing.account.mac == account.mac
        ) {
            existing.client
        } else {
            StalkerClient(account, http).also {
                clients[sourceId] = Entry(account, it)
            }
        }
    }
}
