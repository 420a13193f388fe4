package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.CatchupCapability
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * The app's persistent, observable guide: channels + EPG + viewer metadata
 * (favorites, recents, last channel).
 *
 * One reactive [observe] call drives the whole guide screen. Any change
 * to channels, airings, or viewer state re-emits a fresh snapshot.
 */
class GuideStore(private val db: GuideDatabase) {

    /** Reactive snapshot of the whole guide for the airing window [from, to). */
    fun observe(from: Instant, to: Instant): Flow<GuideSnapshot> = combine(
        db.channels().observeVisible(),
        db.channels().observeGroups(),
        db.airings().observeAllInWindow(from.epochSecond, to.epochSecond),
        db.viewer().observeFavorites(),
        db.viewer().observeRecents(),
    ) { entities, groupRows, airings, favorites, recents ->
        val groupsByChannel = groupRows
            .groupBy { it.channelId }
            .mapValues { (_, v) -> v.sortedBy { it.position }.map { it.groupName } }
        // Channels with no group rows get an empty groups list, and a null, zero or negative
        // catchupDays gives no catchup capability. Schedules hold only channels with airings in
        // the window, so lookups must allow a missing key.
        GuideSnapshot(
            channels = entities.map { entity ->
                Channel(
                    id = ChannelId(entity.id),
                    name = entity.name,
                    displayNumber = entity.number,
                    groups = groupsByChannel[entity.id].orEmpty(),
                    logoUrl = entity.logoUrl,
                    epgChannelId = entity.epgChannelId,
                    catchup = entity.catchupDays?.takeIf { it > 0 }
                        ?.let { CatchupCapability(it) },
                )
            },
            schedules = airings.groupBy { ChannelId(it.channelId) }.mapValues { (channelId, rows) ->
                rows.map { r ->
                    Airing(
                        id = r.id,
                        channelId = channelId,
                        title = r.title,
                        start = Instant.ofEpochSecond(r.startEpochSec),
                        end = Instant.ofEpochSecond(r.endEpochSec),
                        description = r.description,
                    )
                }
            },
            streamUrls = entities.associate { ChannelId(it.id) to it.streamUrl },
            favorites = favorites.map { ChannelId(it.channelId) },
            recents = recents.map { ChannelId(it.channelId) },
        )
    }

    /** Add the channel to favorites, or remove it if already favorited. */
    suspend fun toggleFavorite(id: ChannelId, isFavorite: Boolean) {
        // isFavorite is the state before the toggle, so true removes and false adds. Passing the
        // desired state instead would invert the result.
        if (isFavorite) {
            db.viewer().removeFavorite(id.value)
        } else {
            // A new favorite goes after the last one.
            val next = (db.viewer().observeFavorites().first().maxOfOrNull { it.position } ?: -1) + 1
            db.viewer().addFavorite(FavoriteEntity(id.value, next))
        }
    }

    /** Record a watch: bump the channel's recency stamp and make it the last channel. */
    suspend fun watched(id: ChannelId, at: Instant) {
        // The recency stamp and the last channel are two separate writes.
        db.viewer().touchRecent(RecentEntity(channelId = id.value, watchedAtEpochSec = at.epochSecond))
        db.viewer().put(ViewerStateEntity(LAST_CHANNEL, id.value))
    }

    /** The channel to resume on, or null if nothing has been watched. */
    suspend fun lastChannel(): ChannelId? = db.viewer().get(LAST_CHANNEL)?.let { ChannelId(it) }

    private companion object {
        /**
         * Viewer-state key for the last-watched channel. watched writes it and lastChannel reads
         * it, so both must use this same key.
         */
        const val LAST_CHANNEL = "last_channel"
    }
}
