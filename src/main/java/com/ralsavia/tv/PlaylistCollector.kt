/*
 * Collects a flow of source summary lists by handing each emitted list, unchanged, to
 * app.onPlaylists.
 */
package com.ralsavia.tv

import com.ralsavia.core.data.SourceSummary
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistCollector(private val app: AppState) : FlowCollector<List<SourceSummary>> {
    override suspend fun emit(value: List<SourceSummary>) {
        app.onPlaylists(value)
    }
}
