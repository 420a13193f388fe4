/*
 * Maps one boolean onto two editor calls: hideGroup when true, showGroup otherwise.
 */
package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor

internal suspend fun setGroupHidden(editor: ChannelEditor, group: String, hidden: Boolean) {
    if (hidden) editor.hideGroup(group) else editor.showGroup(group)
}
