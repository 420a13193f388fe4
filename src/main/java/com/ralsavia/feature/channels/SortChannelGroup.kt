package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.data.GroupSort

/** Re-sorts the channels inside [groupId] by [sort]. */
internal suspend fun sortChannelGroup(
    editor: ChannelEditor,
    groupId: String,
    sort: GroupSort,
) {
    // The group id and sort are passed through unchecked.
    editor.sortGroup(groupId, sort)
}
