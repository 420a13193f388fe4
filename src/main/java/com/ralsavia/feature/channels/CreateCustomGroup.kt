/*
 * Creates a custom group through the editor, seeded with exactly one wrapped channel id.
 */
package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.model.ChannelId

internal suspend fun createCustomGroup(editor: ChannelEditor, name: String, channelId: String) {
    editor.createCustomGroup(name, listOf(ChannelId(channelId)))
}
