package com.ralsavia.core.data

import com.ralsavia.core.model.ChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Lifts a stream-row flow into a `channelId → name` lookup map.
 */
class ChannelNamesFlow(
    private val upstream: Flow<List<ChannelStreamRow>>,
) : Flow<Map<ChannelId, String>> {
    /**
     * Each upstream list becomes exactly one map, so downstream sees one emission per table
     * change, including an empty map for an empty list.
     */
    override suspend fun collect(collector: FlowCollector<Map<ChannelId, String>>) {
        upstream.collect(ChannelNamesCollector(collector))
    }
}
