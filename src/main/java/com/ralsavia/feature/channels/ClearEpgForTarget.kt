/*
 * Passes the target channel's id to the editor's clearEpgMapping call.
 */
package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor

internal suspend fun clearEpgForTarget(editor: ChannelEditor, target: EpgTarget) {
    editor.clearEpgMapping(target.channel.id)
}
