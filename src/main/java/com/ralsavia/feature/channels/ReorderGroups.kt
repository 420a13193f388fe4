/*
 * Passes a list of group names to the editor as the group order.
 */
package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor

internal suspend fun reorderGroups(editor: ChannelEditor, order: List<String>) {
    editor.setGroupOrder(order)
}
