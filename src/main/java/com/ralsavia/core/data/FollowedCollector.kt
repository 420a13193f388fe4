/*
 * Maps each emitted list of followed-show rows to FollowedShow objects through the repository's
 * toFollowed, then forwards the whole list downstream.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.FollowedShow
import kotlinx.coroutines.flow.FlowCollector

class FollowedCollector(
    private val downstream: FlowCollector<List<FollowedShow>>,
    private val repository: DvrRepository,
) : FlowCollector<List<FollowedShowEntity>> {
    override suspend fun emit(value: List<FollowedShowEntity>) {
        downstream.emit(
            value.map { repository.toFollowed(it) },
        )
    }
}
