/*
 * Writes one source's sync result into the guide database in up to three steps. First it always
 * replaces that source's channel lineup and group memberships. Next it replaces the XMLTV channel
 * list, but only when the sync delivered one. Last, only when the outcome carries a publish, it
 * writes airings and coverage for the accepted channels, stamped with the generation's acceptance
 * time.
 */
package com.ralsavia.core.data

import com.ralsavia.core.ingest.SyncOutcome

/** Applies an ingest result to the on-device cache. */
class GuideRepository(private val db: GuideDatabase) {

    /**
     * Channel positions are offset by positionOffset. For example, with offset 100 the third
     * channel in outcome.channels is stored at position 102.
     */
    suspend fun apply(outcome: SyncOutcome, positionOffset: Int = 0) {
        db.channels().replaceLineup(
            sourceId = outcome.sourceId,
            channels = outcome.channels.mapIndexed { index, synced ->
                val channel = synced.channel
                // Catch-up mode and source come from the optional M3U catch-up data, so both are
                // null when a channel has none.
                ChannelEntity(
                    id = channel.id.value,
                    sourceId = outcome.sourceId,
                    name = channel.name,
                    providerName = synced.providerName,
                    number = channel.displayNumber,
                    logoUrl = channel.logoUrl,
                    epgChannelId = channel.epgChannelId,
                    catchupDays = channel.catchup?.windowDays,
                    streamUrl = synced.streamUrl,
                    position = positionOffset + index,
                    hiddenReason = synced.hiddenReason,
                    catchupMode = synced.m3uCatchup?.mode,
                    catchupSource = synced.m3uCatchup?.source,
                )
            },
            groups = outcome.channels.flatMap { synced ->
                synced.channel.groups.mapIndexed { position, group ->
                    ChannelGroupEntity(
                        channelId = synced.channel.id.value,
                        groupName = group,
                        position = position,
                    )
                }
            },
        )
        // When the list is empty, replace is not called, so the XMLTV channels stored from an
        // earlier sync stay as they are.
        if (outcome.xmltvChannels.isNotEmpty()) {
            // The stored name is the first display name if it is not blank, otherwise the channel
            // id. A channel with display names ["", "BBC"] is stored under its id.
            db.xmltvChannels().replace(
                sourceId = outcome.sourceId,
                channels = outcome.xmltvChannels.map { channel ->
                    XmltvChannelEntity(
                        sourceId = outcome.sourceId,
                        id = channel.id,
                        name = channel.displayNames.firstOrNull()?.takeIf { it.isNotBlank() } ?: channel.id,
                    )
                },
            )
        }
        // With no publish, the method returns here and leaves airings and coverage untouched.
        val publish = outcome.publish ?: return

        // This one epoch-second value is the last field of every AiringEntity and also the
        // generationId of every CoverageEntity, which ties both to the same generation.
        val publishedAt = publish.generation.acceptedAt.epochSecond
        // getValue throws if an accepted channel has no coverage entry, so every id in
        // acceptedChannels must appear in generation.coverage.
        val airings = publish.acceptedChannels.associate { channelId ->
            channelId.value to publish.generation.coverage.getValue(channelId).airings.map { airing ->
                AiringEntity(
                    airing.id,
                    channelId.value,
                    airing.title,
                    null,
                    airing.description,
                    null,
                    null,
                    airing.start.epochSecond,
                    airing.end.epochSecond,
                    publishedAt,
                )
            }
        }
        // Coverage rows use the decision's retained coverage end and freshness deadline, converted
        // to epoch seconds.
        val coverage = publish.acceptedChannels.map { channelId ->
            val decision = publish.generation.coverage.getValue(channelId)
            CoverageEntity(
                channelId = channelId.value,
                generationId = publishedAt,
                coveredUntilEpochSec = decision.retainedCoverageEnd.epochSecond,
                freshUntilEpochSec = decision.freshnessDeadline.epochSecond,
            )
        }
        // Airings and coverage go to a single DAO call together, after the lineup has already been
        // replaced.
        db.airings().publish(airings, coverage)
    }
}
