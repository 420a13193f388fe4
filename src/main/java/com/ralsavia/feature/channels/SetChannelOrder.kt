package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.model.ChannelId

/** Sets the channel order to follow [ids]. */
internal suspend fun setChannelOrder(
    editor: ChannelEditor,
    ids: List<ChannelId>,
) {
    // The list is passed as given, without deduplication or validation here.
    editor.setChannelOrder(ids)
}
