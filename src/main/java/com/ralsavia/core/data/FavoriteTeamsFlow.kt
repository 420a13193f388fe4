package com.ralsavia.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the persisted favorite-teams table to the bare `List<String>`
 * of team names. See [FavoriteTeamsCollector] for the per-row map.
 */
class FavoriteTeamsFlow(
    private val upstream: Flow<List<FavoriteTeamEntity>>,
) : Flow<List<String>> {
    /**
     * Each collect builds a fresh collector, so every subscriber gets its own chain of one name
     * list per upstream emission.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(FavoriteTeamsCollector(collector))
    }
}
