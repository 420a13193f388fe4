/*
 * Renames a group through the editor; the selection moves to the new name only if that call
 * returns without throwing.
 */
package com.ralsavia.feature.channels

import androidx.compose.runtime.MutableState

import com.ralsavia.core.data.ChannelEditor

internal suspend fun renameChannelGroup(
    editor: ChannelEditor,
    group: String,
    name: String,
    selectedGroup: MutableState<String?>,
) {
    editor.renameGroup(group, name)
    selectedGroup.value = name
}
