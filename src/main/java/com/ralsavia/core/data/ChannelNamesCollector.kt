/*
 * Converts each emitted list of stream rows into a ChannelId-to-name map for the downstream
 * collector.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.ChannelId
import kotlinx.coroutines.flow.FlowCollector

class ChannelNamesCollector(
    private val downstream: FlowCollector<Map<ChannelId, String>>,
) : FlowCollector<List<ChannelStreamRow>> {
    override suspend fun emit(value: List<ChannelStreamRow>) {
        // Rows sharing an id keep only the last row's name.
        downstream.emit(
            value.associate { ChannelId(it.id) to it.name },
        )
    }
}
