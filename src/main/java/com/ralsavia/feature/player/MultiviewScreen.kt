/*
 * Draws a full-screen grid of video players, placing each one by scaling a fractional rectangle
 * from MultiviewLayout.rects to the measured screen size. The root box takes focus once on first
 * composition and sees key-down events before its children do. Arrow keys ask MultiviewLayout.move
 * for a new index and pass it to controller.focus. OK, Menu and Back go to the caller's callbacks.
 * Players come from controller.entries and the optional labels from tiles, matched by list index.
 * The key handler and the drawing code both read controller.focusedIndex, so the highlighted tile
 * is the one the keys act on.
 */
package com.ralsavia.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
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
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.MultiviewLayout

/**
 * The concurrent player grid. Tiles are arranged with [MultiviewLayout.rects]; the
 * focused tile gets a glow and a border. The screen owns the D-pad:
 * arrows move focus, OK opens the focused tile fullscreen, Menu picks a channel
 * for it, Back exits.
 */
@Composable
fun MultiviewScreen(
    controller: MultiviewController,
    tiles: List<MultiviewTile>,
    onPickChannel: (focusedIndex: Int) -> Unit,
    onExit: () -> Unit,
    onFullscreen: (focusedIndex: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    // Unit as the key means focus is requested only once, when the screen enters composition;
    // without it the key handler would receive no events.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    val entries = controller.entries
    // One rectangle is computed per entry, and the key handler reuses the same entry count, so
    // navigation and layout agree on the grid shape.
    val rects = MultiviewLayout.rects(entries.size)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // The focused index is read when the key arrives rather than captured earlier, so
                // repeated presses build on the latest focus.
                val idx = controller.focusedIndex
                when (event.key) {
                    // The focus call's result is discarded and replaced by true, so arrow keys are
                    // consumed even when the move leaves focus where it was.
                    Key.DirectionLeft -> controller.focus(MultiviewLayout.move(entries.size, idx, -1, 0)).let { true }
                    Key.DirectionRight -> controller.focus(MultiviewLayout.move(entries.size, idx, 1, 0)).let { true }
                    Key.DirectionUp -> controller.focus(MultiviewLayout.move(entries.size, idx, 0, -1)).let { true }
                    Key.DirectionDown -> controller.focus(MultiviewLayout.move(entries.size, idx, 0, 1)).let { true }
                    // On an empty grid the key is still consumed, but nothing opens.
                    Key.DirectionCenter, Key.Enter -> { if (entries.isNotEmpty()) onFullscreen(idx); true }
                    // Until the grid is full the picker fills a new tile (index 0 on an empty grid);
                    // then it replaces the focused one.
                    Key.Menu -> { onPickChannel(if (entries.size < controller.maxTiles.coerceAtMost(MultiviewLayout.MAX_TILES)) entries.size else idx); true }
                    // Back is always consumed here, so it reaches onExit instead of any outer back
                    // handling.
                    Key.Back, Key.Escape -> { onExit(); true }
                    else -> false
                }
            },
    ) {
        // maxWidth and maxHeight are in dp, so multiplying them by fractions gives dp positions.
        // For example, left 0.5 and width 0.5 on a 1920 dp screen give an offset of 960 dp and a
        // width of 960 dp.
        val screenW = maxWidth
        val screenH = maxHeight

        // Entries beyond the number of rectangles are skipped rather than drawn.
        entries.forEachIndexed { index, entry ->
            val rect = rects.getOrNull(index) ?: return@forEachIndexed
            val focused = index == controller.focusedIndex
            // If tiles is shorter than entries, the extra tiles show video with no label.
            val tile = tiles.getOrNull(index)
            val shape = LotShape.Card

            Box(
                modifier = Modifier
                    .offset(x = screenW * rect.left, y = screenH * rect.top)
                    .size(width = screenW * rect.width, height = screenH * rect.height)
                    .padding(4.dp)
                    .then(
                        if (focused) {
                            // The shadow comes before clip in the chain, so the glow is painted
                            // outside the rounded shape; placing it after clip would cut the glow
                            // off.
                            Modifier.shadow(
                                elevation = LotFocus.GlowElevation,
                                shape = shape,
                                ambientColor = LotFocus.Glow,
                                spotColor = LotFocus.Glow,
                            )
                        } else {
                            Modifier
                        },
                    )
                    .clip(shape)
                    .background(Color.Black)
                    .then(
                        // The border marks the focused tile; the tile keeps its size on focus.
                        if (focused) Modifier.border(LotFocus.BorderWidth, LotFocus.Border, shape) else Modifier,
                    ),
            ) {
                // The video is composed first and the label Row afterwards, so the label is drawn
                // on top of the picture.
                VideoSurface(player = entry.player, modifier = Modifier.fillMaxSize())
                if (tile != null) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(LotSpace.M)
                            .background(LotSurface.Glass, LotShape.Pill)
                            .padding(horizontal = LotSpace.L, vertical = LotSpace.S),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(LotSpace.S),
                    ) {
                        // With weight and fill = false, a long name shrinks and ends in an
                        // ellipsis, while a short name takes only its own width and leaves room
                        // for the title.
                        Text(
                            text = tile.channelName,
                            style = LotType.BodyStrong,
                            color = LotSurface.TextPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (tile.nowTitle != null) {
                            // The leading dot separates the programme title from the channel name
                            // in the same pill.
                            Text(
                                text = "· ${tile.nowTitle}",
                                style = LotType.Label,
                                color = LotSurface.TextSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                        }
                    }
                }
            }
        }
    }
}
