package com.ralsavia.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.GuideDayJump
import com.ralsavia.core.model.GuideDensity
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

private val ReplayGlyph = "↺"

// Number of slots in the rolling guide window.
private const val WindowSlots = 13

// Layout constants of the grid.
private val ChannelColumnWidth: Dp = 220.dp
/**
 * One hour of airing spans 240dp; a 30-minute airing spans 120dp.
 */
private val DpPerMinute: Dp = 4.dp
private val HeroHeight: Dp = 156.dp
private val RulerHeight: Dp = 28.dp

private fun spec(density: GuideDensity): DensitySpec = when (density) {
    GuideDensity.Compact -> DensitySpec(44.dp, LotType.label, LotType.caption, LotType.caption, LotType.label, 2.dp)
    GuideDensity.Regular -> DensitySpec(
        52.dp,
        LotType.bodyStrong,
        LotType.label,
        LotType.label,
        LotType.bodyStrong,
        6.dp,
    )

    GuideDensity.Large -> DensitySpec(64.dp, LotType.headline, LotType.label, LotType.label, LotType.headline, 6.dp)
}

/**
 * The EPG grid: channels down the left and programs scrolling right on a [DpPerMinute] timeline, a hero
 * on top and a now-line while `now` is inside the window.
 *
 * - [channels] / [schedules]: the data; [now]/[zone]: the clock + display zone.
 * - [playing]: the channel currently playing, or null to focus the first channel.
 * - [onSelect]/[onChannel]: callbacks handed to the rows.
 * - [hero]: slot for the hero content of the focused airing.
 */
@Composable
fun GuideScreen(
    channels: List<Channel>,
    schedules: Map<ChannelId, List<Airing>>,
    now: Instant,
    zone: ZoneId,
    playing: ChannelId?,
    onSelect: (ChannelId, GuideCell) -> Unit,
    modifier: Modifier = Modifier,
    density: GuideDensity = GuideDensity.Regular,
    hero: @Composable (Airing, Channel) -> Unit = { _, _ -> },
    onChannel: ((ChannelId) -> Unit)? = null,
) {
    val spec = spec(density)

    // Rolling window of WindowSlots slots around `now`.
    val base = GuideWindow.around(now, slots = WindowSlots)

    // Day-jump offset in minutes from the base window; 0 = base.
    var dayOffset by remember { mutableStateOf(0L) }
    // Minutes are turned into seconds; the shifted window keeps the base window's length.
    val window =
        if (dayOffset == 0L) base else GuideWindow(base.start.plusSeconds(dayOffset * 60), base.end.plusSeconds(dayOffset * 60))

    // Span of the scheduled data (earliest start → latest end), handed to the day-jump.
    val dataSpan = remember(schedules) {
        val all = schedules.values.asSequence().flatten()
        // Null when there are no airings at all; the day-jump then receives null bounds.
        all.map { it.start }.minOrNull()?.let { s -> all.map { it.end }.maxOrNull()?.let { e -> s to e } }
    }

    // The now-line is drawn only while `now` lies inside the window.
    val nowVisible = !now.isBefore(window.start) && now.isBefore(window.end)

    val colors = LocalGuideColors.current
    val horizontal = rememberScrollState()
    val listState = rememberLazyListState()
    val firstFocus = remember { FocusRequester() }
    // Focused cell, shown by the hero.
    val focused = remember { mutableStateOf<FocusedCell?>(null) }
    // Captured for the pixel conversion inside the scroll effect.
    val density2 = LocalDensity.current

    // Initial focus goes to the playing channel, or to the first one.
    val fallbackIdx = channels.indexOfFirst { it.id == playing }.coerceAtLeast(0)
    val targetId = channels.getOrNull(fallbackIdx)?.id
    // X offset of `now` from the window start.
    val nowX: Dp = DpPerMinute * Duration.between(window.start, now).toMinutes().toFloat()

    // Fast-forward / page-down and rewind / page-up step the day-jump offset.
    val onGuideKey: (KeyEvent) -> Boolean = remember(base, dataSpan) {
        { ev: KeyEvent ->
            val dir = when (ev.key) {
                Key.MediaFastForward, Key.PageDown -> 1
                Key.MediaRewind, Key.PageUp -> -1
                else -> 0
            }

            // Both key-down and key-up of a jump key are consumed here in the preview pass, so
            // focused rows never see them; only key-down (including auto-repeat) moves the offset.
            if (dir != 0) {
                if (ev.type == KeyEventType.KeyDown) {
                    dayOffset =
                        GuideDayJump.nextOffset(dayOffset, dir, base.start, base.minutes, dataSpan?.first, dataSpan?.second)
                }
                true
            } else false
        }
    }

    Column(modifier.fillMaxSize().onPreviewKeyEvent(onGuideKey)) {
        // ── Hero, falling back to the playing channel ──
        HeroHost(focused, channels.firstOrNull { it.id == playing }, hero)

        // ── Time ruler ──
        Row(Modifier.height(RulerHeight)) {
            Box(Modifier.width(ChannelColumnWidth).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                if (dayOffset != 0L) {
                    // Day label of the shifted window, taken an hour past its start
                    val label = GuideDayJump.dayLabel(window.start.plusSeconds(60 * 60), now, zone)
                    Text(
                        label,
                        Modifier.padding(start = LotSpace.M),
                        color = LotFocus.border,
                        maxLines = 1,
                        style = LotType.caption,
                    )
                }
            }

            TimeRuler(window, now, zone, horizontal, nowX, nowVisible)
        }

        // ── Grid: fixed channel column + shared horizontal scroller ──
        Box(Modifier.fillMaxSize()) {
            if (nowVisible) {
                // Starting after the channel column and clipping hides the line once it scrolls
                // out of the timeline area.
                Box(Modifier.padding(start = ChannelColumnWidth).fillMaxSize().clipToBounds()) {
                    Box(
                        Modifier.offset { IntOffset(nowX.roundToPx() - horizontal.value, 0) }
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(colors.nowLine),
                    )
                }
            }

            // When focus comes back into the list it returns to the last focused row.
            LazyColumn(Modifier.fillMaxSize().focusRestorer(), state = listState) {
                // Rows are keyed by channel id, so ids must be unique or the list throws.
                items(channels, key = { it.id }) { channel ->
                    GuideRow(
                        channel,
                        schedules,
                        window,
                        now,
                        zone,
                        spec,
                        playing,
                        horizontal,
                        targetId,
                        firstFocus,
                        onSelect,
                        onChannel,
                        focused,
                    )
                }
            }

            // Fade the grid's bottom edge into the background.
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(24.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Purple.background))),
            )
        }
    }

    // On every day-jump, scroll to half an hour before the same wall-clock time `dayOffset` away.
    LaunchedEffect(dayOffset) {
        // Runs on first composition too (offset 0), so the grid opens scrolled to `now` minus 30
        // minutes; e.g. an anchor 90 minutes after the window start gives 90 × 4dp = 360dp, and
        // `scrollTo` clamps negative or too-large values to the scroll range.
        val anchor = now.minusSeconds(1800L).plusSeconds(dayOffset * 60)
        val x = with(density2) { (DpPerMinute * Duration.between(window.start, anchor).toMinutes().toFloat()).roundToPx() }
        horizontal.scrollTo(x)
    }

    // After load, scroll to the target channel and give it initial focus.
    LaunchedEffect(Unit) {
        if (channels.isEmpty()) return@LaunchedEffect
        listState.scrollToItem(fallbackIdx)

        // Give the scrolled-to row a moment to compose before requesting focus.
        delay(50)
        try {
            // Throws if the target row's requester is not attached yet; focus is then left where
            // it is.
            firstFocus.requestFocus()
        } catch (_: Throwable) {
        }
    }
}
