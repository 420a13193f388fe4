/*
 * Looks up the guide channels for a channel's source, turns each id/name pair into an
 * EpgCandidate, and publishes the result as Compose state.
 */
package com.ralsavia.feature.channels

import androidx.compose.runtime.MutableState

import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.data.EditableChannel

internal suspend fun loadEpgTarget(
    channel: EditableChannel,
    editor: ChannelEditor,
    epgState: MutableState<EpgTarget?>,
) {
    val candidates = editor.guideChannels(channel.sourceId).map { (id, name) ->
        EpgCandidate(id = id, name = name)
    }
    epgState.value = EpgTarget(channel = channel, candidates = candidates)
}
