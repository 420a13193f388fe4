/*
 * Forwards the prefix and suffix lists unchanged to the editor's single stripNames call.
 */
package com.ralsavia.feature.channels

import com.ralsavia.core.data.ChannelEditor

internal suspend fun stripChannelNames(
    editor: ChannelEditor,
    prefixes: List<String>,
    suffixes: List<String>,
) {
    editor.stripNames(prefixes, suffixes)
}
