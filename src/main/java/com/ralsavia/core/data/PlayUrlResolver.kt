/*
 * Turns stored channel URLs into ones a player can open, and builds catch-up URLs for guide
 * airings. resolvePlayUrl passes ordinary URLs through unchanged. For Stalker links it looks up
 * the owning source and its vault entry on the IO dispatcher, then asks the portal resolver.
 * catchupUrl reloads the channel and source rows and branches on the source kind to build a base
 * catch-up form. It shifts that form by the source's hour offset and resolves it against the
 * airing and the current time. Failures in resolvePlayUrl are thrown as IOException, while
 * catchupUrl reports them as Unsupported results.
 */
package com.ralsavia.core.data

import com.ralsavia.core.ingest.CatchupOptions
import com.ralsavia.core.ingest.CatchupResolver
import com.ralsavia.core.ingest.CatchupResult
import com.ralsavia.core.ingest.CatchupSupport
import com.ralsavia.core.ingest.HeaderHttpFetcher
import com.ralsavia.core.ingest.StalkerAccount
import com.ralsavia.core.ingest.StalkerLinkResolver
import com.ralsavia.core.ingest.StalkerLinks
import com.ralsavia.core.ingest.XtreamAccount
import com.ralsavia.core.ingest.XtreamUrls
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Channel

import java.io.IOException
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a play URL into something a player can open. For non-Stalker URLs this
 * returns the URL unchanged. For a Stalker URL it resolves the link through the
 * portal, using the source's stored MAC.
 */
class PlayUrlResolver(
    private val db: GuideDatabase,
    private val vault: CredentialVault,
    headerFetcher: HeaderHttpFetcher = defaultHeaderFetcher(),
) {
    private val stalker = StalkerLinkResolver(headerFetcher)

    /** @param sourceId the channel's source, used if [url] doesn't name its own source. */
    suspend fun resolvePlayUrl(sourceId: String, url: String): String {
        // The check runs before the dispatcher switch, so plain URLs return without any database
        // or vault access.
        if (!StalkerLinks.isStalker(url)) return url
        return withContext(Dispatchers.IO) {
            // A source id carried inside the link wins over the caller's sourceId, so the link is
            // resolved with the portal and MAC of the source it names.
            val ownerId = stalker.sourceId(url) ?: sourceId
            val source = db.sources().get(ownerId) ?: throw IOException("Unknown source")
            // The vault entry stored under the owning source id is used as the MAC.
            val mac = vault.get(ownerId) ?: throw IOException("Missing credentials")
            // Any IllegalArgumentException from the StalkerAccount constructor is rethrown as
            // IOException, so callers of resolvePlayUrl only handle one exception type.
            val account = try {
                StalkerAccount(source.serverUrl, mac)
            } catch (_: IllegalArgumentException) {
                throw IOException("Invalid portal login")
            }
            stalker.resolve(url, account)
        }
    }

    /** Builds the catch-up URL for [airing], or an Unsupported result with the reason. */
    suspend fun catchupUrl(channel: Channel, airing: Airing, now: Instant): CatchupResult =
        withContext(Dispatchers.IO) {
            // The stored row supplies the stream URL, source id and catch-up columns used below; a
            // missing row yields Unsupported instead of an exception.
            val entity = db.channels().get(channel.id.value)
                ?: return@withContext CatchupResult.Unsupported("Channel not found")
            val source = db.sources().get(entity.sourceId)
                ?: return@withContext CatchupResult.Unsupported("Source not found")
            // This zone is passed to every catch-up URL builder below.
            val zone = CatchupSupport.zoneOrUtc(source.serverTimezone)
            // A channel without catch-up info gets a window of 0 days, and that 0 is passed on to
            // the live-URL and Xtream builders.
            val windowDays = channel.catchup?.windowDays ?: 0
            val options = options(source)
            // Only the xtream and m3u branches can produce a URL; stalker and every other kind
            // return Unsupported.
            when (source.kind) {
                "stalker" -> CatchupResult.Unsupported("Catch-up isn't available for this portal yet")
                "xtream" -> {
                    // The vault entry under the source id is used as the Xtream password; a null
                    // or blank username or password stops before any URL is built.
                    val password = vault.get(source.id)
                    if (source.username.isNullOrBlank() || password.isNullOrBlank()) {
                        return@withContext CatchupResult.Unsupported("Account details are missing")
                    }
                    // The stream id is parsed from the stored live URL, and a channel whose URL
                    // yields none cannot use catch-up.
                    val streamId = CatchupSupport.xtreamStreamId(entity.streamUrl)
                        ?: return@withContext CatchupResult.Unsupported("Catch-up isn't available for this channel")
                    val account = try {
                        XtreamAccount(source.serverUrl, source.username, password)
                    } catch (_: IllegalArgumentException) {
                        return@withContext CatchupResult.Unsupported("Invalid account details")
                    }
                    // Use the live-URL catch-up form when one applies, else Xtream timeshift URLs.
                    val urlDerived = CatchupOptions.forLiveUrl(windowDays, options.catchupType)
                    // When forLiveUrl yields a form, the live stream URL is used as the template.
                    // Otherwise timeshift URLs are built from the account, the stream id and the
                    // window.
                    val base = if (urlDerived != null) {
                        CatchupResolver.m3u(entity.streamUrl, urlDerived, zone)
                    } else {
                        CatchupResolver.xtream(XtreamUrls(account), streamId, windowDays, zone)
                    }
                    // Both branches apply the source's hour offset to the base form before
                    // resolving, so times shift the same way whichever form was chosen.
                    CatchupResolver.resolve(
                        channel, airing, now,
                        CatchupOptions.withOffset(base, options.catchupOffsetHours),
                    )
                }
                "m3u" -> {
                    // Combines the channel's stored mode, source and day count into a catch-up
                    // form; the override below may replace it, and a null result means no
                    // catch-up.
                    val derived = CatchupSupport.m3uCatchup(
                        entity.catchupMode, entity.catchupSource, entity.catchupDays,
                    )
                    // The source's catch-up type option overrides the channel's own mode.
                    val catchup = CatchupOptions.override(derived, options.catchupType)
                        ?: return@withContext CatchupResult.Unsupported("Channel has no catch-up")
                    CatchupResolver.resolve(
                        channel, airing, now,
                        CatchupOptions.withOffset(
                            CatchupResolver.m3u(entity.streamUrl, catchup, zone),
                            options.catchupOffsetHours,
                        ),
                    )
                }
                else -> CatchupResult.Unsupported("Catch-up isn't available for this source")
            }
        }
}
