/*
 * Removes a playlist source by id, then runs onDone.
 */
package com.ralsavia.feature.channels

import com.ralsavia.core.data.DataGraph

internal suspend fun removePlaylistSource(
    graph: DataGraph,
    sourceId: String,
    onDone: () -> Unit,
) {
    graph.sourceRepository.remove(sourceId)
    // Not reached if remove throws.
    onDone()
}
