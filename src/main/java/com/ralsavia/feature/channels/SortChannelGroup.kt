package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.data.GroupSort

/** Re-sorts the channels inside [group] by [sort]. */
internal suspend fun sortChannelGroup(
    editor: ChannelEditor,
    group: String,
    sort: GroupSort,
) {
    // The group name and sort are passed through unchecked.
    editor.sortGroup(group, sort)
}
