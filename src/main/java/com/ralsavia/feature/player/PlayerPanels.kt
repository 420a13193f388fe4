/*
 * Compose overlays drawn over TV playback: a stats panel, a channel mini guide, a 16:9 video
 * preview, tune-failure actions and an exit confirmation. Callers pass in data and callbacks, and
 * each panel reports the user's choice back only through those lambdas. The panels that need focus
 * when shown (the guide, the failure actions and the exit dialog) attach a remembered
 * FocusRequester to one button and request focus from a LaunchedEffect after composition. Back
 * handling uses preview key events, so the container sees BACK before its focused child does.
 */
package com.ralsavia.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.GlassDialog
import com.ralsavia.core.designsystem.GlassPanel
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.NowNextRow
import com.ralsavia.core.model.ResizeMode
import java.time.ZoneId

/** Playback stats panel: one label/value line per stat. */
@Composable
fun StatsOverlay(stats: PlaybackStats, modifier: Modifier = Modifier) {
    GlassPanel(modifier, contentSpacing = LotSpace.L) {
        val rows = buildList {
            add("Video" to (stats.videoFormat ?: "unknown"))
            add("Audio" to (stats.audio ?: "unknown"))
            // A null bitrate shows "unknown"; otherwise 4500 shows as "4500 kbps".
            add("Bitrate" to (stats.bitrateKbps?.let { "$it kbps" } ?: "unknown"))
            // Shows seconds with one truncated decimal: bufferedMs 2345 gives 2345/1000 = 2 and
            // (345)/100 = 3, so "2.3 s", while 2399 also gives "2.3 s".
            add("Buffer" to "${stats.bufferedMs / 1000}.${(stats.bufferedMs % 1000) / 100} s")
            add("Dropped" to "${stats.droppedFrames} frames")
            add("Decoder" to (stats.decoderName ?: "unknown"))
        }
        for ((k, v) in rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.M), verticalAlignment = Alignment.Top) {
                // The fixed 72.dp label width lines the values up in one column across all rows.
                Text(k, style = LotType.label, color = LotSurface.textSecondary, modifier = Modifier.width(72.dp))
                // Long values such as decoder names stay on one line and are cut with an ellipsis.
                Text(v, style = LotType.label, color = LotSurface.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Mini guide over playback: the list starts at the playing channel,
 * which takes initial focus. BACK or ESC dismisses it.
 */
@Composable
fun MiniGuide(
    rows: List<NowNextRow>,
    zone: ZoneId,
    playing: ChannelId?,
    onSelect: (NowNextRow) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // indexOfFirst gives -1 when playing is null or not in rows, so this falls back to 0; with the
    // playing channel at index 5, start is 5.
    val start = rows.indexOfFirst { it.channel.id == playing }.coerceAtLeast(0)
    // The initial index is only applied when the state is first created, so later changes to start
    // do not move the list; the effect below scrolls it.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = start)
    val firstRow = remember { FocusRequester() }
    // Keyed on emptiness only, so the effect reruns when the list goes from empty to non-empty or
    // back, not when its contents or the playing channel change.
    LaunchedEffect(rows.isEmpty()) {
        // The list is first scrolled to start so that row is composed. requestFocus throws if the
        // requester is not attached to a composed node; that failure is ignored.
        if (rows.isNotEmpty()) {
            listState.scrollToItem(start)
            runCatching { firstRow.requestFocus() }
        }
    }
    GlassPanel(
        modifier
            .width(400.dp)
            .fillMaxHeight()
            .onPreviewKeyEvent { e ->
                when (e.key) {
                    // Both BACK and ESC are consumed on key-down and key-up, so neither reaches
                    // children, but dismissal fires only on key-up, once per press.
                    Key.Back, Key.Escape -> {
                        if (e.type == KeyEventType.KeyUp) onDismiss()
                        true
                    }
                    else -> false
                }
            },
        contentSpacing = LotSpace.L,
    ) {
        Text("Channels", style = LotType.headline, color = LotSurface.textPrimary, modifier = Modifier.padding(horizontal = LotSpace.S))
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(vertical = LotSpace.S),
            verticalArrangement = Arrangement.spacedBy(LotSpace.S),
        ) {
            // Rows are keyed by channel id value, and LazyColumn requires these keys to be unique
            // within the list.
            itemsIndexed(rows, key = { _, r -> r.channel.id.value }) { index, row ->
                val isPlaying = row.channel.id == playing
                // Only the row at start gets the firstRow requester, which is the node the
                // launched effect focuses; it is the first row when nothing matches playing.
                LotButton(
                    row.channel.name,
                    { onSelect(row) },
                    if (index == start) Modifier.fillMaxWidth().focusRequester(firstRow) else Modifier.fillMaxWidth(),
                    isPlaying,
                )
            }
        }
    }
}

/** 16:9 preview of the player, clipped to the card shape on black. */
@Composable
fun GuidePreview(player: ExoPlayer, modifier: Modifier = Modifier.width(320.dp)) {
    // aspectRatio comes after the caller's modifier, so height follows width: the default 320.dp
    // wide gives 180.dp tall.
    Box(
        modifier
            .aspectRatio(16f / 9f)
            .clip(LotShape.card)
            .background(Color.Black),
    ) {
        VideoSurface(player, Modifier.fillMaxSize(), ResizeMode.Fit)
    }
}

/**
 * Tune-failure recovery: retry, next channel, back.
 */
@Composable
fun TuneFailedActions(
    channelName: String,
    onRetry: () -> Unit,
    onNextChannel: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val first = remember { FocusRequester() }
    // Runs once when the toast enters composition, putting focus on Retry; a failure from an
    // unattached requester is ignored.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    GlassToast(modifier) {
        Text("Couldn't play $channelName", style = LotType.headline, color = LotSurface.textPrimary)
        Row(
            Modifier.padding(top = LotSpace.Xs),
            horizontalArrangement = Arrangement.spacedBy(LotSpace.M),
            verticalAlignment = Alignment.Top,
        ) {
            LotButton("Retry", onRetry, Modifier.focusRequester(first), true)
            LotButton("Next channel", onNextChannel)
            LotButton("Back", onBack)
        }
    }
}

/** Exit confirmation; BACK on it means stay. */
@Composable
fun ExitConfirm(
    onExit: () -> Unit,
    onStay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val stay = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { stay.requestFocus() } }
    GlassDialog(
        "Exit the app?",
        modifier.onPreviewKeyEvent { e ->
            if (e.key == Key.Back && e.type == KeyEventType.KeyUp) {
                onStay()
                true
            } else {
                false
            }
        },
        width = 420.dp,
    ) {
        // Stay takes initial focus, so a confirm press made right after the dialog appears keeps
        // the app open.
        LotButton("Stay", onStay, Modifier.fillMaxWidth().focusRequester(stay), true)
        LotButton("Exit", onExit, Modifier.fillMaxWidth())
    }
}
