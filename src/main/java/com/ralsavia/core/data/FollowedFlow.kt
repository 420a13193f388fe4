package com.ralsavia.core.data

import com.ralsavia.core.model.FollowedShow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the persisted "followed" list to [FollowedShow] domain
 * objects; see [FollowedCollector] for the per-row map.
 */
class FollowedFlow(
    private val upstream: Flow<List<FollowedShowEntity>>,
    private val repository: DvrRepository,
) : Flow<List<FollowedShow>> {
    override suspend fun collect(collector: FlowCollector<List<FollowedShow>>) {
        // The repository is only forwarded, so each collection converts rows through the same
        // repository instance.
        upstream.collect(FollowedCollector(collector, repository))
    }
}
