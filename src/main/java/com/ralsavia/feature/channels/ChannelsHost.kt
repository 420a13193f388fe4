/*
 * Hosts two Compose entry points over a DataGraph: channel management and playlist editing.
 * ChannelsHost collects the editable lineup and the sync flag from the channel editor, works out
 * which group to show, and builds a ChannelManagerState and a set of callbacks. Each callback
 * launches a suspend helper in the composition's coroutine scope, and the screen recomposes when
 * the lineup flow emits. While the names editor is open it replaces the manager entirely, and the
 * EPG dialog is drawn over the manager whenever the EPG target state is set. PlaylistEditHost
 * loads a source's details per source id, then either renders the edit screen or calls onDone when
 * the source is absent.
 */
package com.ralsavia.feature.channels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralsavia.core.data.ChannelEditor
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.data.EditableChannel
import com.ralsavia.core.data.EditableLineup
import com.ralsavia.core.data.SourceDetails
import com.ralsavia.core.model.ChannelId
import kotlinx.coroutines.launch

/**
 * Caps how many sample names the names editor shows, and is also the divisor that sets the spacing
 * between them.
 */
private const val SAMPLE_COUNT = 8

/**
 * Channel management. Shows the ChannelManager for the selected group, opens the names
 * editor, maps a channel to an EPG channel from a list of candidates, and shows the sync
 * indicator. Domain changes run in [scope] and the UI recomposes from
 * [ChannelEditor.observeEditableLineup].
 */
@Composable
fun ChannelsHost(graph: DataGraph, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val editor = graph.channelEditor
    val scope = rememberCoroutineScope()
    // remember keyed on editor keeps the same flow across recompositions, so collection is not
    // restarted. Until the first emission the lineup is empty, so group is null and no channels
    // show.
    val lineup by remember(editor) { editor.observeEditableLineup() }
        .collectAsState(initial = EditableLineup(emptyList(), emptyList()))
    val syncing by editor.syncing.collectAsState()

    // The holder is kept as well as the delegate so that renameChannelGroup can write the new
    // selection after its suspend call returns.
    val selectedGroupState = remember { mutableStateOf<String?>(null) }
    var selectedGroup by selectedGroupState
    var editingNames by remember { mutableStateOf(false) }
    // The holder is passed to loadEpgTarget, which fills it and so opens the dialog at the bottom.
    val epgState = remember { mutableStateOf<EpgTarget?>(null) }
    var epgTarget by epgState

    // A selection missing from the lineup falls back to the first group, and with no groups at all
    // group is null. selectedGroup itself is kept, so it applies again if that name reappears.
    val group =
        if (selectedGroup != null && lineup.groups.any { it.name == selectedGroup }) selectedGroup
        else lineup.groups.firstOrNull()?.name
    val inGroup = group?.let { lineup.channelsIn(it) } ?: emptyList()

    // Names editor over the current strip names.
    if (editingNames) {
        // Load the strip names once for this editing session.
        var catalog by remember {
            // Stays null until currentStripNames returns, so the editor renders nothing at first.
            mutableStateOf<Pair<List<String>, List<String>>?>(null)
        }
        // Keyed on Unit, this runs once each time the branch enters composition. Closing and
        // reopening the editor drops the remembered catalog and loads it again.
        LaunchedEffect(Unit) { catalog = editor.currentStripNames() }
        catalog?.let { (prefixes, suffixes) ->
            // A handful of evenly spaced current names as the "before" sample.
            val channelNames = lineup.channels.map { it.name }
            // Example: 20 names give step 2, and 5 names give step 1, so all of them become
            // samples.
            val step = (channelNames.size / SAMPLE_COUNT).coerceAtLeast(1)
            val samples =
                channelNames.filterIndexed { i, _ -> i % step == 0 }.take(SAMPLE_COUNT)
            NamesEditorScreen(
                prefixes = prefixes,
                suffixes = suffixes,
                samples = samples,
                onSave = { newPrefixes, newSuffixes ->
                    scope.launch { stripChannelNames(editor, newPrefixes, newSuffixes) }
                    editingNames = false
                },
                onCancel = { editingNames = false },
                modifier = modifier,
            )
        }
        // Returning here skips both the manager and the EPG dialog while the editor is open.
        return
    }

    val state =
        ChannelManagerState(
            groups = lineup.groups.map { ManagerGroup(it.name, it.hidden, it.channelCount) },
            selectedGroup = group,
            channels =
                inGroup.map {
                    ManagerChannel(
                        id = it.id.value,
                        name = it.name,
                        number = it.number,
                        hidden = it.hidden,
                        epgChannelId = it.epgChannelId,
                    )
                },
            syncing = syncing,
        )
    // The callbacks capture this composition's lineup and inGroup, so moves are computed against
    // the order the user last saw.
    val cb =
        ChannelManagerCallbacks(
            onBack = onBack,
            onSelectGroup = { selectedGroup = it },
            onRenameGroup = { old, new ->
                // The selection moves to the new name only after the rename returns; until the
                // lineup contains the new name, the selection falls back to the first group.
                scope.launch { renameChannelGroup(editor, old, new, selectedGroupState) }
            },
            onSetGroupHidden = { name, hide ->
                scope.launch { setGroupHidden(editor, name, hide) }
            },
            onMoveGroup = { name, delta ->
                val order = lineup.groups.map { it.name }.toMutableList()
                val i = order.indexOf(name)
                val j = i + delta
                if (i >= 0 && j >= 0 && j < order.size) {
                    // Takes the group out and reinserts it at the target index, then saves the
                    // whole order. Example: [A,B,C] with C and delta -1 gives i=2, j=1, then
                    // [A,C,B]. An out-of-range target does nothing.
                    order.add(j, order.removeAt(i))
                    scope.launch { reorderGroups(editor, order) }
                }
            },
            onSortGroup = { name, by ->
                scope.launch { sortChannelGroup(editor, name, by) }
            },
            onSetChannelHidden = { id, hide ->
                scope.launch { setChannelHidden(editor, id, hide) }
            },
            onRenameChannel = { id, name ->
                scope.launch { renameChannel(editor, id, name) }
            },
            onMoveChannel = { id, delta ->
                val ids = inGroup.map { it.id }.toMutableList()
                val i = ids.indexOfFirst { it.value == id }
                val j = i + delta
                if (i >= 0 && j >= 0 && j < ids.size) {
                    // Same reordering, but only within the shown group. The callback's id is
                    // matched against ChannelId.value.
                    ids.add(j, ids.removeAt(i))
                    scope.launch { setChannelOrder(editor, ids) }
                }
            },
            onMoveChannelToGroup = { id, dest ->
                scope.launch { moveChannelToGroup(editor, id, dest) }
            },
            onCustomGroup = { id, name -> scope.launch { createCustomGroup(editor, name, id) } },
            onChooseEpg = { id -> channel(lineup, ChannelId(id))?.let { c -> scope.launch { loadEpgTarget(c, editor, epgState) } } },
            onEditNames = { editingNames = true },
        )
    // The EPG dialog below is composed alongside the manager, not in place of it.
    ChannelManagerScreen(state, cb, modifier)

    // EPG mapping dialog for the chosen channel.
    epgTarget?.let { t ->
        EpgMappingDialog(
            channelName = t.channel.name,
            candidates = t.candidates,
            query = t.channel.name,
            onPick = { c -> scope.launch { mapEpgCandidate(editor, t, c) } },
            onClear = { scope.launch { clearEpgForTarget(editor, t) } },
            onDismiss = { epgTarget = null },
            current = t.channel.epgChannelId,
        )
    }
}

/**
 * Searches every channel, not just the shown group. A null result makes onChooseEpg do nothing.
 */
private fun channel(lineup: EditableLineup, id: ChannelId): EditableChannel? = lineup.channels.firstOrNull { it.id == id }

/**
 * Edit (or delete) an existing playlist. Loads the source's details, then renders
 * [PlaylistEditScreen]; if the source can't be found it hands off via [onDone].
 */
@Composable
fun PlaylistEditHost(
    graph: DataGraph,
    sourceId: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var details by remember { mutableStateOf<SourceDetails?>(null) }
    var missing by remember { mutableStateOf(false) }
    // Kept as a holder so updatePlaylistSource can set a message after a rejected save.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    // A new sourceId reruns the load. A null result marks the source missing, otherwise it fills
    // details.
    LaunchedEffect(sourceId) {
        val d = graph.sourceRepository.details(sourceId)
        if (d == null) missing = true else details = d
    }

    if (missing) {
        // Source not found — just return.
        LaunchedEffect(Unit) { onDone() }
        return
    }
    // Nothing renders until the details arrive.
    val d = details ?: return

    // The loaded snapshot d fills the form and is also handed to the update helper along with the
    // edited form.
    PlaylistEditScreen(
        name = d.name,
        server = d.serverUrl,
        username = d.username,
        epgUrls = d.epgUrls,
        timeShiftHours = d.options.timeShiftHours,
        catchupOffsetHours = d.options.catchupOffsetHours,
        catchupType = d.options.catchupType,
        kind = d.kind,
        // A rejected save keeps the screen open and shows why.
        onSave = { form -> scope.launch { updatePlaylistSource(graph, sourceId, d, form, onDone, errorState) } },
        onDelete = { scope.launch { removePlaylistSource(graph, sourceId, onDone) } },
        onCancel = onDone,
        modifier = modifier,
        error = error,
    )
}
