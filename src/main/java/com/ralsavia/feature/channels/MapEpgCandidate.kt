/*
 * Links the target channel's id to the chosen candidate's id through the editor.
 */
package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor

internal suspend fun mapEpgCandidate(editor: ChannelEditor, target: EpgTarget, candidate: EpgCandidate) {
    editor.setEpgMapping(target.channel.id, candidate.id)
}
