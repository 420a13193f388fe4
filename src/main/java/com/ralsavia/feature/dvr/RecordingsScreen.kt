/*
 * Renders a DVR screen: a row of tab pills with counts, a storage line, then the list for the
 * selected tab, or an empty state when that list is empty. The caller owns all data and performs
 * every action through callbacks. The screen itself keeps only the selected tab and whether the
 * empty-trash confirmation is showing. Recordings, scheduled items and trashed items share
 * RecordingGrid, whose per-item dialog asks again before any destructive callback runs. Series
 * rules use RuleList, and every dialog goes through ConfirmDialog, which asks for focus on the
 * button it is handed.
 */
package com.ralsavia.feature.dvr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.EmptyState
import com.ralsavia.core.designsystem.GlassDialog
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.DvrFormat
import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.RecordingRule
import com.ralsavia.core.model.RecordingStatus
import com.ralsavia.core.model.RecordingTrash
import java.time.Instant

/**
 * The lists change only when the caller passes new ones. The default now is remembered once, so
 * Deleted-tab countdowns stay fixed while this screen remains in composition unless the caller
 * supplies a fresh Instant.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun RecordingsScreen(
    recordings: List<Recording>,
    scheduled: List<Recording>,
    rules: List<RecordingRule>,
    onPlay: (Recording) -> Unit,
    onDelete: (Recording) -> Unit,
    onCancelScheduled: (Recording) -> Unit,
    onDeleteRule: (RecordingRule) -> Unit,
    modifier: Modifier = Modifier,
    freeBytes: Long? = null,
    channelNames: Map<ChannelId, String> = emptyMap(),
    /** Switches to the guide - offered by the empty Recordings, Scheduled and Series tabs. */
    onBrowseGuide: (() -> Unit)? = null,
    // The Deleted tab; an empty trash shows the empty state.
    trashed: List<Recording> = emptyList(),
    onRestore: (Recording) -> Unit = {},
    onDeleteForever: (Recording) -> Unit = {},
    onEmptyTrash: () -> Unit = {},
    now: Instant = remember { Instant.now() },
) {
    // Plain remember, so the tab starts at Recordings again whenever the screen enters composition
    // anew.
    var tab by remember { mutableStateOf(DvrTab.Recordings) }
    var confirmEmpty by remember { mutableStateOf(false) }
    // Only Series rules are counted and listed, and other RecordingRule kinds are dropped. The
    // filter reruns only when rules changes.
    val seriesRules = remember(rules) { rules.filterIsInstance<RecordingRule.Series>() }
    // Sums sizeBytes over finished recordings only, not scheduled or trashed ones, and an empty
    // list sums to 0. With 1 GB and 500 MB recordings and freeBytes of 10 GB, it reads the 1.5 GB
    // total and the 10 GB, each in DvrFormat.bytes form, joined by a middle dot. A null freeBytes
    // drops the free part.
    val usage = buildString {
        append("Recordings use ").append(DvrFormat.bytes(recordings.sumOf(Recording::sizeBytes)))
        if (freeBytes != null) append(" \u00b7 ").append(DvrFormat.bytes(freeBytes)).append(" free")
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.l),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(LotSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (entry in DvrTab.entries) {
                // As an expression over DvrTab this when must cover every entry, so a new tab
                // won't compile until it gets a count. With 3 scheduled items the pill reads
                // "Scheduled (3)", and with 0 it shows the bare label.
                val count = when (entry) {
                    DvrTab.Recordings -> recordings.size
                    DvrTab.Scheduled -> scheduled.size
                    DvrTab.Series -> seriesRules.size
                    DvrTab.Deleted -> trashed.size
                }
                // A click only sets tab; the when below then swaps the body.
                TextPill(
                    label = if (count > 0) "${entry.label} ($count)" else entry.label,
                    selected = entry == tab,
                    onClick = { tab = entry },
                )
            }
        }
        Text(text = usage, color = LotSurface.textSecondary, style = LotType.label)

        // Each tab takes all the room below the header, so its list scrolls on its own.
        when (tab) {
            // The label is null whenever onBrowseGuide is, so the action and its label are passed
            // together. weight(1f) is available because this runs in the Column's scope.
            DvrTab.Recordings -> if (recordings.isEmpty()) {
                EmptyState(
                    "No recordings yet",
                    "Choose Record on a programme in the guide and it will be saved here.",
                    onAction = onBrowseGuide,
                    actionLabel = "Browse the guide".takeIf { onBrowseGuide != null },
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Play is offered only when a file path exists and the size is positive. A
                // recording with a path but 0 bytes gets null, so its dialog has no primary button
                // and focus goes to Delete instead.
                RecordingGrid(
                    items = recordings, channelNames = channelNames,
                    primaryLabel = { r ->
                        if (r.filePath != null && r.sizeBytes > 0L) "Play" else null
                    },
                    onPrimary = onPlay,
                    destructiveLabel = "Delete",
                    onDestructive = onDelete,
                    confirmNote = "It moves to Deleted and can be restored for " +
                        "${RecordingTrash.RETENTION.toDays()} days.",
                )
            }
            DvrTab.Scheduled -> if (scheduled.isEmpty()) {
                EmptyState(
                    "Nothing scheduled",
                    "Recordings you set up in the guide will wait here until they start.",
                    onAction = onBrowseGuide,
                    actionLabel = "Browse the guide".takeIf { onBrowseGuide != null },
                    modifier = Modifier.weight(1f),
                )
            } else {
                // primaryLabel is always null here, so the dialog leads with Cancel recording,
                // which still passes through the confirm step.
                RecordingGrid(
                    items = scheduled, channelNames = channelNames,
                    primaryLabel = { null }, onPrimary = {},
                    destructiveLabel = "Cancel recording", onDestructive = onCancelScheduled,
                )
            }
            DvrTab.Series -> if (seriesRules.isEmpty()) {
                EmptyState(
                    "No series recordings",
                    "Choose Series recording when you record a programme to catch every episode.",
                    onAction = onBrowseGuide,
                    actionLabel = "Browse the guide".takeIf { onBrowseGuide != null },
                    modifier = Modifier.weight(1f),
                )
            } else {
                RuleList(seriesRules, channelNames, onDelete = onDeleteRule)
            }
            // No onAction is passed, so this empty state has no guide shortcut.
            DvrTab.Deleted -> if (trashed.isEmpty()) {
                EmptyState(
                    "Nothing deleted",
                    "Recordings you delete wait here for ${RecordingTrash.RETENTION.toDays()} days before they are removed for good.",
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Only raises confirmEmpty; the dialog after the Column asks and then calls
                // onEmptyTrash.
                LotButton(text = "Empty trash", onClick = { confirmEmpty = true })
                // Shows the countdown to removal rather than the recording date.
                val deletesWithin: (Recording) -> String? = remember(now) {
                    { r: Recording ->
                        val left = r.deletedAt?.let { RecordingTrash.daysLeft(it, now) } ?: 0
                        // left ≤ 1 covers 1, 0, negative counts and a missing deletedAt, which
                        // defaults to 0. A daysLeft of 5 gives "Deletes in 5 days", and a null
                        // deletedAt gives "Deletes within a day".
                        if (left <= 1) "Deletes within a day" else "Deletes in $left days"
                    }
                }
                // The override replaces statusText both on the tiles and in the item dialog's
                // body.
                RecordingGrid(
                    items = trashed, channelNames = channelNames,
                    primaryLabel = { "Restore" }, onPrimary = onRestore,
                    destructiveLabel = "Delete forever", onDestructive = onDeleteForever,
                    statusOverride = deletesWithin,
                    confirmNote = "This can't be undone.",
                )
            }
        }
    }

    // Placed outside the Column so it overlays whichever tab is showing. One item reads "1
    // recording and their files…", and three read "3 recordings…". Keep takes focus, and Empty
    // trash closes the dialog before calling onEmptyTrash.
    if (confirmEmpty) {
        ConfirmDialog(
            title = "Empty trash?",
            body = "${trashed.size} recording${if (trashed.size == 1) "" else "s"} " +
                "and their files will be removed for good.",
            onDismiss = { confirmEmpty = false },
            buttons = { focus ->
                LotButton(
                    "Keep",
                    onClick = { confirmEmpty = false },
                    modifier = Modifier.focusRequester(focus),
                    primary = true,
                )
                LotButton("Empty trash", onClick = { confirmEmpty = false; onEmptyTrash() })
            },
        )
    }
}

/**
 * The state a recording row shows as text, with the reason spelled out for a failure.
 */
private fun statusText(r: Recording): String = when (r.status) {
    RecordingStatus.Scheduled -> "Scheduled"
    RecordingStatus.Recording -> "Recording now"
    RecordingStatus.Done -> "Recorded"
    // Known error codes get a specific message; any other value falls back to "Failed".
    RecordingStatus.Failed -> when (r.error) {
        "missed" -> "Missed"
        "disk_full" -> "Stopped: disk full"
        "connection_limit" -> "Not recorded: connection limit"
        "stream_lost" -> "Stopped: stream lost"
        else -> "Failed"
    }
    RecordingStatus.Cancelled -> "Cancelled"
}

/** [statusText] as the tiles and their spoken descriptions read it. */
@JvmName("recordingStatusText")
internal fun Recording.statusText(): String = statusText(this)

/**
 * Used by three tabs. The ColumnScope receiver lets the grid take weight(1f). open holds the
 * tapped recording for the dialog, and confirming switches that dialog from the details view to
 * the yes/no question.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun ColumnScope.RecordingGrid(
    items: List<Recording>,
    channelNames: Map<ChannelId, String>,
    primaryLabel: (Recording) -> String?,
    onPrimary: (Recording) -> Unit,
    destructiveLabel: String,
    onDestructive: (Recording) -> Unit,
    statusOverride: ((Recording) -> String?)? = null,
    confirmNote: String = "This can't be undone.",
) {
    var open by remember { mutableStateOf<Recording?>(null) }
    // Destructive actions confirm first.
    var confirming by remember { mutableStateOf(false) }
    // Each tab calls this from its own branch, so switching tabs composes a fresh grid. The effect
    // then asks again for focus on the first tile.
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestWhenReady(first) }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 300.dp),
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .focusRestorer(),
        contentPadding = PaddingValues(LotSpace.m),
        verticalArrangement = Arrangement.spacedBy(LotSpace.l),
        horizontalArrangement = Arrangement.spacedBy(LotSpace.l),
    ) {
        // Keying by id keeps a tile's state and focus with its recording when the list reorders.
        // Lazy grid keys must be unique, so ids must not repeat within items. Only index 0 carries
        // the focus requester.
        items(count = items.size, key = { items[it].id }) { index ->
            LotGridItem(
                item = items[index],
                title = items[index].title,
                subtitle = "${items[index].channelName} · ${formatWhen(items[index].start)}",
                badgeText = statusOverride?.invoke(items[index]) ?: statusText(items[index]),
                isLive = items[index].status == RecordingStatus.Recording,
                onClick = { open = items[index] },
                modifier = if (index == 0) Modifier.focusRequester(first) else Modifier,
            )
        }
    }

    // The dialog reads the remembered recording, not the list. Before confirming, the body joins
    // channel, time and status, dropping blank parts, so a blank channelName gives "time ·
    // Recorded".
    open?.let { recording ->
        val playWord = primaryLabel(recording)
        // Once confirming, the body becomes, for example, "Delete? It moves to Deleted and can be
        // restored for N days.". Because ConfirmDialog keys its focus effect on body, that change
        // moves focus to Keep.
        ConfirmDialog(
            title = recording.title,
            body = if (confirming) {
                "$destructiveLabel? $confirmNote"
            } else {
                listOf(
                    recording.channelName, formatWhen(recording.start),
                    statusOverride?.invoke(recording) ?: statusText(recording),
                ).filter(String::isNotBlank).joinToString(" · ")
            },
            onDismiss = { open = null; confirming = false },
            buttons = { focus ->
                if (confirming) {
                    // Keep is the focused primary button, so a stray press of select backs out
                    // instead of destroying.
                    LotButton(
                        "Keep",
                        onClick = { open = null; confirming = false },
                        modifier = Modifier.focusRequester(focus),
                        primary = true,
                    )
                    // Closes the dialog and resets confirming before the callback, so the next
                    // item opens in the details view.
                    LotButton(destructiveLabel, onClick = { open = null; confirming = false; onDestructive(recording) })
                } else {
                    // Exactly one button takes the focus requester: the primary action if there is
                    // one, otherwise the destructive button below.
                    if (playWord != null) {
                        LotButton(
                            playWord,
                            onClick = { open = null; onPrimary(recording) },
                            modifier = Modifier.focusRequester(focus),
                            primary = true,
                        )
                    }
                    // Does not act yet; it flips confirming, which recomposes this dialog into the
                    // question form.
                    LotButton(
                        destructiveLabel,
                        onClick = { confirming = true },
                        modifier = if (playWord == null) Modifier.focusRequester(focus) else Modifier,
                    )
                    // confirming is already false in this branch, so only open needs clearing.
                    LotButton("Close", onClick = { open = null })
                }
            },
        )
    }
}

/**
 * Series rules get one-step confirmation: opening a rule goes straight to the stop question, and
 * no details view is shown.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun ColumnScope.RuleList(
    rules: List<RecordingRule.Series>,
    channelNames: Map<ChannelId, String>,
    onDelete: (RecordingRule) -> Unit,
) {
    var open by remember { mutableStateOf<RecordingRule.Series?>(null) }
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestWhenReady(first) }

    LazyColumn(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .focusRestorer(),
        contentPadding = PaddingValues(horizontal = LotSpace.xs, vertical = LotSpace.s),
        verticalArrangement = Arrangement.spacedBy(LotSpace.s),
    ) {
        // A blank titleMatch shows as "Series recording". A channelId with no entry in
        // channelNames shows "Any channel".
        items(count = rules.size, key = { rules[it].id }) { index ->
            LotListItem(
                item = rules[index],
                primary = rules[index].titleMatch.ifBlank { "Series recording" },
                secondary = rules[index].channelId.let { channelNames[it] ?: "Any channel" },
                badgeText = "Series",
                onClick = { open = rules[index] },
                modifier = if (index == 0) Modifier.focusRequester(first) else Modifier,
            )
        }
    }

    // The dialog title uses titleMatch as it stands, without the list row's fallback.
    open?.let { rule ->
        ConfirmDialog(
            title = rule.titleMatch,
            body = "Stop recording new episodes of this series? Recordings you already have stay.",
            onDismiss = { open = null },
            buttons = { focus ->
                LotButton("Keep", onClick = { open = null }, modifier = Modifier.focusRequester(focus), primary = true)
                LotButton("Delete series recording", onClick = { open = null; onDelete(rule) })
            },
        )
    }
}

/**
 * A glass confirmation dialog. The [FocusRequester] handed to [buttons] is
 * focused when the dialog opens, and back dismisses it.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun ConfirmDialog(
    title: String,
    body: String,
    onDismiss: () -> Unit,
    buttons: @Composable ColumnScope.(FocusRequester) -> Unit,
) {
    // One requester per dialog instance, handed to buttons so the caller picks which button
    // receives focus.
    val focus = remember { FocusRequester() }
    // Keyed on body, so a dialog that changes its text in place asks for focus again, as
    // RecordingGrid's confirm step relies on.
    LaunchedEffect(body) { requestWhenReady(focus) }
    // usePlatformDefaultWidth = false lets GlassDialog set its own width instead of the platform's
    // default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        GlassDialog(title = title, body = body) {
            buttons(focus)
        }
    }
}
