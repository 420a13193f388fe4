package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.model.ChannelId

/** Sets whether a single channel is hidden. */
internal suspend fun setChannelHidden(
    editor: ChannelEditor,
    id: String,
    hide: Boolean,
) {
    // Both branches wrap the raw id; hide only picks the call.
    if (hide) editor.hideChannel(ChannelId(id)) else editor.unhideChannel(ChannelId(id))
}
