package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant

/**
 * Merges a fetched update (per-channel airings) into the previous Generation and
 * produces the next Generation plus a report of what was accepted, rejected, or
 * discarded.
 *
 * Rules:
 * - Only channels in the [lineup] enter the new Generation. An update entry for
 *   any other channel is dropped and reported as discarded.
 * - An entry that fails validation is rejected for that channel and the channel
 *   keeps its previous accepted data (carried forward), so a bad update never
 *   blanks a channel. Freshness is not postponed by a rejected update — only a
 *   successful refresh re-arms coverage.
 * - A channel the fetch didn't mention carries its previous coverage forward
 *   unchanged.
 */
object GenerationPublisher {
    fun publish(
        previous: Generation?,
        update: Map<ChannelId, List<Airing>>,
        lineup: Set<ChannelId>,
        newId: String,
        fetchedAt: Instant,
        now: Instant,
        freshness: Duration,
    ): PublishReport {
        val accepted = mutableSetOf<ChannelId>()
        val rejected = mutableMapOf<ChannelId, String>()
        // Channels outside the lineup are not kept; they are only reported.
        val discarded = update.keys.filterNot { it in lineup }.toSet()

        // Start from the previous coverage, restricted to the lineup.
        val coverage = (previous?.coverage?.filterKeys { it in lineup })
            ?.toMutableMap() ?: mutableMapOf()

        for ((channelId, rawAirings) in update) {
            if (channelId !in lineup) continue // not ours to keep — accounted in `discarded`.
            // Sorting by start lets validate compare only neighbours. The sorted list is also what
            // gets stored.
            val airings = rawAirings.sortedBy { it.start }
            val failure = validate(channelId, airings)
            if (failure != null) {
                // Keep the previous coverage for this channel; just record the rejection.
                rejected[channelId] = failure
                // The previous freshUntil stays, so a failing update never extends freshness. A
                // channel with no earlier coverage stays absent.
                continue
            }
            accepted += channelId
            // An empty list is accepted, and coverageEnd then falls back to now.
            coverage[channelId] = ChannelCoverage(
                channelId = channelId,
                airings = airings,
                freshnessDeadline = now.plus(freshness),
                retainedCoverageEnd = airings.maxOfOrNull { it.end } ?: now,
            )
        }

        // toMap copies the map, so later changes to the working map don't reach the Generation.
        val generation = Generation(
            id = newId,
            fetchedAt = fetchedAt,
            acceptedAt = now,
            coverage = coverage.toMap(),
        )
        return PublishReport(generation, accepted, rejected, discarded)
    }

    private fun validate(channelId: ChannelId, sorted: List<Airing>): String? {
        // Checked before overlap, so a misfiled airing is reported even when times also clash.
        if (sorted.any { it.channelId != channelId }) {
            return "airing filed under the wrong channel"
        }
        // Only the first overlapping adjacent pair is reported.
        val overlap = sorted.zipWithNext().firstOrNull { (a, b) -> a.overlaps(b) }
        return overlap?.let { "airings ${it.first.id} and ${it.second.id} overlap" }
    }
}
