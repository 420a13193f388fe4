package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.model.ChannelId

/** Moves a channel to another group. */
internal suspend fun moveChannelToGroup(
    editor: ChannelEditor,
    id: String,
    group: String,
) {
    // Only the channel id is wrapped; group stays a plain string.
    editor.moveChannelToGroup(ChannelId(id), group)
}
