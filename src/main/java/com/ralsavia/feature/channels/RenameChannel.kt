/*
 * Renames one channel by wrapping its string id in a ChannelId for the editor.
 */
package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.model.ChannelId

/** Renames a single channel. */
internal suspend fun renameChannel(
    editor: ChannelEditor,
    id: String,
    name: String,
) {
    editor.renameChannel(ChannelId(id), name)
}
