/*
 * Renders a two-pane channel manager from a ChannelManagerState and reports every edit through
 * ChannelManagerCallbacks. The screen changes no channel or group data itself. The only state it
 * owns is the remembered overlay, which picks the one dialog drawn after the main Row. Groups are
 * identified by name and channels by id. Each callback receives those keys plus a signed step, a
 * flag or a string. The screen expects new state to come back from the callbacks and redraws when
 * it does.
 */
package com.ralsavia.feature.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.data.GroupSort
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType

/**
 * Channel & group manager: a split screen with groups on the left and the selected group's
 * channels on the right. Actions are buttons or open dialog pickers and prompts.
 */
@Composable
fun ChannelManagerScreen(
    state: ChannelManagerState,
    callbacks: ChannelManagerCallbacks,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGuideColors.current
    // Holds at most one open dialog; null means none. Buttons in both panes set it, and the when
    // block below turns it into a dialog. Because it is remembered here, it survives
    // recompositions caused by new state but is lost when the screen leaves composition.
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    // Looked up by name on every recomposition. It is null when no group has that name or the list
    // is empty, and the right pane then shows the empty message.
    val selected = state.groups.firstOrNull { it.name == state.selectedGroup }
    // Attached only to the button of the selected group, so when nothing is selected no item
    // carries this requester.
    val firstGroup = remember { FocusRequester() }
    // The Unit key runs this effect once when the screen enters composition, not again when the
    // selection changes.
    LaunchedEffect(Unit) { requestWhenReady(firstGroup) }

    Row(
        modifier = modifier.fillMaxSize().background(LotSurface.background).padding(LotSpace.safe),
        horizontalArrangement = Arrangement.spacedBy(LotSpace.xl),
        verticalAlignment = Alignment.Top,
    ) {
        // ── Left: group panel ──
        Column(
            modifier = Modifier.width(300.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) {
            Text("Channels", color = LotSurface.textPrimary, style = LotType.title)
            Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.s)) {
                LotButton("Back", onClick = callbacks.onBack)
                LotButton("Edit names", onClick = callbacks.onEditNames)
            }
            // Shown only while the state's syncing flag is set; the lists stay usable meanwhile.
            if (state.syncing) {
                Text("Updating playlists", color = colors.stale, style = LotType.label)
            }
            // focusRestorer sends focus back to the last focused item when focus re-enters the
            // list, rather than to its first item.
            LazyColumn(
                modifier = Modifier.focusRestorer(),
                verticalArrangement = Arrangement.spacedBy(LotSpace.s),
                contentPadding = PaddingValues(LotSpace.xs),
            ) {
                // Group names are the lazy keys, so they must be unique; Compose rejects duplicate
                // keys. A renamed group gets a new key and is treated as a new item.
                items(state.groups, key = { it.name }) { group ->
                    val isSelected = group.name == state.selectedGroup
                    // The label appends " (hidden)" for hidden groups. Clicking only reports the
                    // name; the highlighted selection changes once new state arrives.
                    LotButton(
                        text = buildString {
                            append(group.name)
                            if (group.hidden) append(" (hidden)")
                        },
                        onClick = { callbacks.onSelectGroup(group.name) },
                        // The selected group receives the initial focus.
                        modifier = if (isSelected) Modifier.focusRequester(firstGroup) else Modifier,
                    )
                }
            }
        }

        // ── Right: channel list ──
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) {
            // Covers both no groups at all and a selected name that matches none, so the group
            // actions below are never offered without a group.
            if (selected == null) {
                Text(
                    "No channels yet. Add a playlist first.",
                    color = LotSurface.textSecondary,
                    style = LotType.body,
                )
            } else {
                Text(selected.name, color = LotSurface.textPrimary, style = LotType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.s)) {
                    // The prompt stores the name at click time, which later becomes the old name
                    // passed to onRenameGroup.
                    LotButton("Rename", onClick = { overlay = Overlay.RenameGroup(selected.name) })
                    // Sends the inverse of the current flag, so a hidden group yields
                    // onSetGroupHidden(name, false) and a visible one true.
                    LotButton(
                        if (selected.hidden) "Show group" else "Hide group",
                        onClick = { callbacks.onSetGroupHidden(selected.name, !selected.hidden) },
                    )
                    LotButton("Sort by", onClick = { overlay = Overlay.SortGroup(selected.name) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.s)) {
                    // Direction is passed as a signed step of -1 or 1; the callback decides what a
                    // move past either end does.
                    LotButton("Move up", onClick = { callbacks.onMoveGroup(selected.name, -1) })
                    LotButton("Move down", onClick = { callbacks.onMoveGroup(selected.name, 1) })
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().focusRestorer(),
                    verticalArrangement = Arrangement.spacedBy(LotSpace.s),
                    contentPadding = PaddingValues(LotSpace.xs),
                ) {
                    // Channels are keyed by id and listed in the order given, as the state
                    // supplies them. This screen does not filter them by the selected group.
                    items(state.channels, key = { it.id }) { channel ->
                        LotButton(
                            text = buildString {
                                // The hollow mark shows a hidden channel and the filled mark a
                                // visible one.
                                append(if (channel.hidden) "○" else "●")
                                // Two spaces keep the mark apart from the name.
                                append("  ").append(channel.name)
                            },
                            onClick = { overlay = Overlay.ChannelActions(channel) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }

    // ── Dialog pickers / prompts ──
    when (val o = overlay) {
        // Each overlay maps to one dialog, and every onDismiss resets the overlay to null. The
        // group-rename and custom-group prompts drop empty input before calling back, while the
        // channel-rename prompt passes any text through.
        null -> Unit
        is Overlay.ChannelActions -> {
            // A snapshot taken when the channel was clicked. Labels and flags in this menu reflect
            // that snapshot, not later state, so a channel with hidden = true shows "Show channel"
            // and sends false.
            val c = o.channel
            // Rename, Move and Custom group replace the overlay, which closes this menu and opens
            // the next dialog for the same channel. The other choices only call back.
            MenuDialog(
                title = c.name,
                choices = listOf(
                    MenuItem(
                        if (c.hidden) "Show channel" else "Hide channel",
                        { callbacks.onSetChannelHidden(c.id, !c.hidden) },
                    ),
                    MenuItem("Rename", { overlay = Overlay.RenameChannel(c) }),
                    MenuItem("Move up", { callbacks.onMoveChannel(c.id, -1) }),
                    MenuItem("Move down", { callbacks.onMoveChannel(c.id, 1) }),
                    MenuItem("Move", { overlay = Overlay.MoveChannel(c) }),
                    MenuItem("Custom group", { overlay = Overlay.CustomGroup(c) }),
                    MenuItem("Choose EPG channel", { callbacks.onChooseEpg(c.id) }),
                ),
                onDismiss = { overlay = null },
            )
        }
        is Overlay.RenameChannel -> TextPromptDialog(
            title = "Rename",
            hint = "Channel name (blank restores the provider's name)",
            initial = o.channel.name,
            confirmLabel = "Save",
            onConfirm = { callbacks.onRenameChannel(o.channel.id, it) },
            onDismiss = { overlay = null },
        )
        is Overlay.MoveChannel -> MenuDialog(
            title = "Move to group",
            choices = state.groups.map { MenuItem(it.name, { callbacks.onMoveChannelToGroup(o.channel.id, it.name) }) },
            onDismiss = { overlay = null },
        )
        is Overlay.CustomGroup -> TextPromptDialog(
            title = "Custom group",
            hint = "Group name",
            initial = "",
            confirmLabel = "Add",
            onConfirm = { if (it.isNotEmpty()) callbacks.onCustomGroup(o.channel.id, it) },
            onDismiss = { overlay = null },
        )
        is Overlay.RenameGroup -> TextPromptDialog(
            title = "Rename",
            hint = "Group name",
            initial = o.group,
            confirmLabel = "Save",
            onConfirm = { if (it.isNotEmpty()) callbacks.onRenameGroup(o.group, it) },
            onDismiss = { overlay = null },
        )
        is Overlay.SortGroup -> MenuDialog(
            title = "Sort by",
            choices = GroupSort.entries.map { sort -> MenuItem(sort.label, { callbacks.onSortGroup(o.group, sort) }) },
            onDismiss = { overlay = null },
        )
    }
}
