/*
 * Saves an edited playlist source, resyncs it when time shift, EPG URLs or server changed, and
 * shows argument errors through the error state.
 */
package com.ralsavia.feature.channels

import androidx.compose.runtime.MutableState

import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.data.SourceDetails
import com.ralsavia.core.data.SourceDraft

/** Updates a playlist source, then re-schedules a sync when a provider setting changed. */
internal suspend fun updatePlaylistSource(
    graph: DataGraph,
    sourceId: String,
    details: SourceDetails,
    edit: PlaylistEdit,
    onDone: () -> Unit,
    error: MutableState<String?>,
) {
    try {
        // Kind is copied from the stored details, so it cannot be edited here.
        val draft =
            SourceDraft(
                kind = details.kind,
                name = edit.name,
                serverUrl = edit.server,
                username = edit.username,
                secret = edit.password,
                epgUrls = edit.epgUrls,
                timeShiftHours = edit.timeShiftHours,
                catchupOffsetHours = edit.catchupOffsetHours,
                catchupType = edit.catchupType.code,
            )
        graph.sourceRepository.update(sourceId, draft)
        // Name, username, password or catch-up edits alone save without scheduling a sync.
        val changed =
            edit.timeShiftHours != details.options.timeShiftHours ||
                edit.epgUrls != details.epgUrls ||
                edit.server != details.serverUrl
        if (changed) graph.channelEditor.scheduleSync(sourceId)
        onDone()
    } catch (e: IllegalArgumentException) {
        // Without a message a generic prompt is shown; onDone is skipped.
        error.value = e.message ?: "Check the details and try again"
    }
}
