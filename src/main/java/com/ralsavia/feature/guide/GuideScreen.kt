/*
 * Draws a TV programme guide: a hero panel on top, a half-hour time ruler, and a lazy list of
 * channel rows whose programme cells sit on a timeline of 4dp per minute. GuideScreen builds a
 * time window around `now`, which fast-forward/rewind and page keys can shift, and passes that
 * window to the ruler and to each row. The ruler, every row and the now-line overlay all read one
 * shared horizontal ScrollState, so they scroll together. Cells report focus into a shared state
 * that HeroHost reads to pick the hero's airing. Two effects scroll to the right time and channel
 * and request initial focus on the playing channel's current cell.
 */
package com.ralsavia.feature.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.AiringState
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.GuideDayJump
import com.ralsavia.core.model.GuideDensity
import com.ralsavia.core.model.TimeLabels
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
 * Every width on the timeline derives from this: a 30-minute airing is 120dp wide and a half-hour
 * ruler step is 120dp.
 */
private val DpPerMinute: Dp = 4.dp
private val HeroHeight: Dp = 156.dp
private val RulerHeight: Dp = 28.dp

/**
 * Maps each density to a DensitySpec of two dimensions and four text styles; Compact takes the
 * smaller styles and the 2dp value, while Regular and Large share 6dp and differ in row dimension
 * and headline-sized styles.
 */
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
    hero: @Composable (Airing?, Channel?) -> Unit = { _, _ -> },
    onChannel: ((ChannelId) -> Unit)? = null,
) {
    // Computed on each composition from the density parameter, so changing density restyles every
    // row.
    val spec = spec(density)

    // Rolling window of WindowSlots slots around `now`.
    val base = GuideWindow.around(now, slots = WindowSlots)

    // Day-jump offset in minutes from the base window; 0 = base.
    var dayOffset by remember { mutableStateOf(0L) }
    // The offset is in minutes, so both ends move by dayOffset × 60 seconds; an offset of 1440
    // moves the whole window 24 hours later and keeps its length.
    val window =
        if (dayOffset == 0L) base else GuideWindow(base.start.plusSeconds(dayOffset * 60), base.end.plusSeconds(dayOffset * 60))

    // Span of the scheduled data (earliest start → latest end), handed to the day-jump.
    val dataSpan = remember(schedules) {
        // A Sequence is re-evaluated on each terminal call, so the min and max passes below each
        // walk every airing again.
        val all = schedules.values.asSequence().flatten()
        // Pairs the earliest start with the latest end; it is null when no channel has any airing,
        // and the day-jump then gets null bounds.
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
    // Captured here because the LaunchedEffect below is not composable and cannot read
    // LocalDensity to convert dp to pixels.
    val screenDensity = LocalDensity.current

    // Initial focus goes to the playing channel, or to the first one.
    val fallbackIdx = channels.indexOfFirst { it.id == playing }.coerceAtLeast(0)
    val targetId = channels.getOrNull(fallbackIdx)?.id
    // X offset of `now` from the window start.
    val nowX: Dp = DpPerMinute * Duration.between(window.start, now).toMinutes().toFloat()

    // Fast-forward / page-down and rewind / page-up step the day-jump offset.
    val onGuideKey: (KeyEvent) -> Boolean = remember(base, dataSpan) {
        { ev: KeyEvent ->
            val dir = when (ev.key) {
                // Forward keys move one step later, backward keys one step earlier; every other
                // key gets 0 and passes through.
                Key.MediaFastForward, Key.PageDown -> 1
                Key.MediaRewind, Key.PageUp -> -1
                else -> 0
            }

            // Both KeyDown and KeyUp of these keys are consumed so neither reaches focus
            // navigation, but only KeyDown steps the offset, so one press makes one jump.
            if (dir != 0) {
                if (ev.type == KeyEventType.KeyDown) {
                    dayOffset =
                        GuideDayJump.nextOffset(dayOffset, dir, base.start, base.minutes, dataSpan?.first, dataSpan?.second)
                }
                true
            } else false
        }
    }

    // Installed as a preview handler on the root, so these keys are seen here before any focused
    // cell or header can handle them.
    Column(modifier.fillMaxSize().onPreviewKeyEvent(onGuideKey)) {
        // ── Hero, falling back to the playing channel ──
        HeroHost(focused, channels.firstOrNull { it.id == playing }, hero)

        // ── Time ruler ──
        Row(Modifier.height(RulerHeight)) {
            // Same width as the channel column, so the ruler's x = 0 lines up with the first
            // cell's left edge below.
            Box(Modifier.width(ChannelColumnWidth).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                // The base window shows no day label; one appears only after a jump.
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

            // Gets the rows' ScrollState, so ruler labels move in step with the programme cells.
            TimeRuler(window, now, zone, horizontal, nowX, nowVisible)
        }

        // ── Grid: fixed channel column + shared horizontal scroller ──
        Box(Modifier.fillMaxSize()) {
            // Mirrors the ruler's nowVisible check, so line and "Now" pill appear and disappear
            // together.
            if (nowVisible) {
                // Starting after the channel column and clipping keeps the line from drawing over
                // channel headers once it scrolls left of the viewport.
                Box(Modifier.padding(start = ChannelColumnWidth).fillMaxSize().clipToBounds()) {
                    // The offset lambda reads the scroll value at placement, so the line follows
                    // scrolling without recomposing this screen; e.g. nowX 180dp with 100dp
                    // scrolled places it 80dp into the grid.
                    Box(
                        Modifier.offset { IntOffset(nowX.roundToPx() - horizontal.value, 0) }
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(colors.nowLine),
                    )
                }
            }

            // focusRestorer sends focus re-entering the list back to the child that last held it
            // instead of the first visible row.
            LazyColumn(Modifier.fillMaxSize().focusRestorer(), state = listState) {
                // Rows are keyed by the channel id's value (a String, which Android can save), so ids
                // must be unique or the list throws.
                items(channels, key = { it.id.value }) { channel ->
                    GuideRow(
                        channel,
                        GuideLayout.row(channel.id, schedules[channel.id].orEmpty(), window),
                        now,
                        zone,
                        spec,
                        channel.id == playing,
                        horizontal,
                        firstFocus.takeIf { channel.id == targetId },
                        { focused.value = FocusedCell(channel, it) },
                        { onSelect(channel.id, it) },
                        onChannel?.let { f -> { f(channel.id) } },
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
        // Half an hour before `now`, moved by the day offset; with `now` at 20:10 and no jump the
        // anchor is 19:40. This also runs on first composition, when dayOffset is 0.
        val anchor = now.minusSeconds(1800L).plusSeconds(dayOffset * 60)
        // Pixel position of the anchor on this composition's window; an anchor 30 minutes after
        // the window start gives 120dp. ScrollState clamps a target outside its range to the
        // nearest end.
        val x = with(screenDensity) { (DpPerMinute * Duration.between(window.start, anchor).toMinutes().toFloat()).roundToPx() }
        // Keyed on dayOffset, so a newer jump cancels this scroll and starts its own.
        horizontal.scrollTo(x)
    }

    // After load, scroll to the target channel and give it initial focus.
    LaunchedEffect(Unit) {
        // With no rows there is no cell holding the focus requester, so nothing is scrolled or
        // focused.
        if (channels.isEmpty()) return@LaunchedEffect
        // The target row must be composed before its cell can take focus; a lazy list composes
        // only rows near the viewport.
        listState.scrollToItem(fallbackIdx)

        // Give the scrolled-to row a moment to compose before requesting focus.
        delay(50)
        // requestFocus throws when the requester is attached to no node, e.g. when the target row
        // has no cell covering `now`; that failure is swallowed and focus stays where it was.
        try {
            firstFocus.requestFocus()
        } catch (_: Throwable) {
        }
    }
}

/**
 * Shows the hero in a fixed HeroHeight box; a focused programme cell supplies its airing and
 * channel, a focused gap supplies its channel and a null airing, and with no focus yet only the
 * fallback channel is passed.
 */
@Composable
private fun HeroHost(
    focused: MutableState<FocusedCell?>,
    fallback: Channel?,
    hero: @Composable (Airing?, Channel?) -> Unit,
) {
    // Reserve the hero's height regardless of whether anything is focused.
    val f = focused.value
    // The fixed height keeps the ruler and grid from shifting as hero content changes.
    Box(Modifier.fillMaxWidth().height(HeroHeight), contentAlignment = Alignment.TopStart) {
        // A `null` focused cell passes the channel fallback and a null airing.
        hero(
            (f?.cell as? GuideCell.Programme)?.airing,
            f?.channel ?: fallback,
        )
    }
}

// Hero panel for a channel and its airing: title, live/catch-up badge with meta line, and description.
@Composable
fun GuideHero(channel: Channel?, airing: Airing?, zone: ZoneId, now: Instant, modifier: Modifier = Modifier) {
    // A display number "7" and name "News" give "7 News"; a null number leaves a leading space
    // that trim removes, giving "News".
    val channelLabel = channel?.let { ("${it.displayNumber.orEmpty()} ${it.name}").trim() }.orEmpty()
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.Start) {
        // Without an airing the title falls back to the channel name, and to an empty string when
        // both are null.
        Text(
            airing?.title ?: channel?.name.orEmpty(), style = LotType.title,
            color = LotSurface.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Empty entries are dropped before joining below, so with neither channel nor airing the
        // meta line is blank.
        val meta = if (airing != null) listOf(channelLabel, "${TimeLabels.clock(airing.start, zone)} – ${TimeLabels.clock(airing.end, zone)}")
        else listOf(channelLabel, if (channel != null) "Listings unavailable" else "")
        Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.s), verticalAlignment = Alignment.CenterVertically) {
            // An airing on air now shows LIVE; the catch-up badge is checked only when it is not
            // live.
            if (airing != null && airing.covers(now)) {
                Text("LIVE", style = LotType.caption, color = Color.White,
                    modifier = Modifier.background(Purple.live, LotShape.pill).padding(horizontal = LotSpace.s, vertical = 1.dp))
            } else if (airing != null && channel != null && Browse.state(airing, channel, now) == AiringState.CatchUp) {
                Text("↺ Catch-up", style = LotType.caption, color = LotFocus.border,
                    modifier = Modifier.background(LotSurface.raised, LotShape.pill).padding(horizontal = LotSpace.s, vertical = 1.dp))
            }
            // Joined with a middle dot, e.g. "7 News · 20:00 – 21:00".
            Text(meta.filter { it.isNotEmpty() }.joinToString(" · "), style = LotType.bodyStrong, color = LotSurface.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The description line is shown only when there is an airing and its description has
        // non-blank text.
        if (!airing?.description.isNullOrBlank()) {
            Text(airing?.description.orEmpty(), style = LotType.body, color = LotSurface.textSecondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = LotSpace.xs))
        }
    }
}

// Draws one channel's row of guide cells:
// the channel header on the left and the scrolling cells on the right.
@Composable
private fun GuideRow(
    channel: Channel,
    cells: List<GuideCell>,
    now: Instant,
    zone: ZoneId,
    spec: DensitySpec,
    isPlaying: Boolean,
    scroll: ScrollState,
    focusRequester: FocusRequester?,
    onFocused: (GuideCell) -> Unit,
    onSelect: (GuideCell) -> Unit,
    onChannel: (() -> Unit)? = null,
) {
    // Supplies the colours for the channel header's normal and focused states.
    val colors = LocalGuideColors.current
    // The row takes the full rowSlot height, while header and cells use rowHeight; the cell
    // strip's vertical padding of half the difference centres them.
    Row(Modifier.fillMaxWidth().height(spec.rowSlot), verticalAlignment = Alignment.CenterVertically) {
        // Channel column — the focusable channel header, clickable only when onChannel is set.
        // Logo tile + number/name.
        Surface(
            onClick = { onChannel?.invoke() },
            enabled = onChannel != null,
            shape = ClickableSurfaceDefaults.shape(LotShape.cell),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = colors.channelColumn,
                contentColor = LotSurface.textPrimary,
                focusedContainerColor = colors.focusedCell,
                focusedContentColor = Color.White,
                disabledContainerColor = colors.channelColumn,
            ),
            border = ClickableSurfaceDefaults.border(
                border = Border.None,
                focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = LotShape.cell),
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = LotFocus.CellScale),
            modifier = Modifier.width(ChannelColumnWidth - 8.dp).height(spec.rowHeight)
                .semantics { contentDescription = "${channel.displayNumber ?: ""} ${channel.name}, channel options" },
        ) {
            // Logo tile and number/name column sit side by side inside the header surface.
            Row(
                Modifier.fillMaxSize().padding(horizontal = LotSpace.m),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            ) {
                ChannelLogoTile(channel)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = channel.displayNumber ?: "",
                        style = spec.channelNumber,
                        color = LotSurface.textTertiary,
                        maxLines = 1,
                    )
                    Text(
                        text = channel.name,
                        style = spec.channelName,
                        color = if (isPlaying) LotSurface.textPrimary else LotSurface.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The header's 8dp shortfall plus this spacer add up to ChannelColumnWidth (212dp + 8dp =
        // 220dp), so cells start where the ruler and now-line overlay start.
        Spacer(Modifier.width(8.dp))
        // Programme cells, laid out side by side and scrolled horizontally. The cell that
        // is on air now gets the focus requester.
        val focusCell = cells.firstOrNull { !it.start.isAfter(now) && it.end.isAfter(now) }
        Row(
            Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll).padding(vertical = (spec.rowSlot - spec.rowHeight) / 2),
            verticalAlignment = Alignment.Top,
        ) {
            // Running left edge: each cell starts at the sum of the widths of the cells before it.
            var x = 0.dp
            for (cell in cells) {
                val end = cell.end
                // Width from whole minutes of the cell's duration; a 45-minute cell is 180dp wide.
                val w = DpPerMinute * Duration.between(cell.start, end).toMinutes().toFloat()
                // Keeps this cell's left edge before x moves on; GuideCellView uses it to keep the
                // title in view.
                val cx = x
                x += w
                GuideCellView(
                    startX = cx,
                    scroll = scroll,
                    cell = cell,
                    channel = channel,
                    width = w,
                    now = now,
                    zone = zone,
                    spec = spec,
                    hasCatchup = channel.catchup != null,
                    modifier = if (cell == focusCell && focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
                    onFocused = { onFocused(cell) },
                    onClick = { onSelect(cell) },
                )
            }
        }
    }
}

// Channel logo tile: draws up to three initials of a channel's name inside a small raised box.
@Composable
fun ChannelLogoTile(channel: Channel) {
    // Splits on single spaces and drops blank pieces, so extra spaces add no initial; "Bay Area
    // News Now" gives "BAN" and an empty name gives an empty tile.
    val initials = channel.name.split(' ')
        .filter { it.isNotBlank() }
        .take(3)
        .joinToString("") { it.first().uppercase() }

    // Fixed 48×32dp size, so every header lines up whatever the initials.
    Box(
        modifier = Modifier
            .size(width = 48.dp, height = 32.dp)
            .background(LotSurface.raised, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = initials, color = LotSurface.textSecondary, maxLines = 1, style = LotType.caption)
    }
}

/**
 * Draws one focusable cell of the row, either a programme or a gap, with state-dependent colours,
 * a spoken description, a title that stays in view while scrolling and, for the airing on now, a
 * progress bar.
 */
@Composable
private fun GuideCellView(
    startX: Dp, scroll: ScrollState, cell: GuideCell, channel: Channel, width: Dp,
    now: Instant, zone: ZoneId, spec: DensitySpec, hasCatchup: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit, onClick: () -> Unit,
) {
    val colors = LocalGuideColors.current
    // A cell ending exactly at `now` already counts as past.
    val isPast = cell.end <= now
    val isCurrent = cell.start <= now && cell.end > now
    // The replay mark needs all four: the channel has catch-up, the cell is past, the cell is a
    // programme, and Browse reports CatchUp.
    val replay = hasCatchup && isPast && cell is GuideCell.Programme &&
        Browse.state(cell.airing, channel, now) == AiringState.CatchUp
    // Checked in order, so a gap gets the half-transparent past colour even when it is on air now
    // or lies in the future.
    val container = when { cell is GuideCell.Gap -> colors.pastCell.copy(alpha = 0.5f); isPast -> Color.Transparent; isCurrent -> LotSurface.raised; else -> colors.cell }
    val titleColor = if (isPast) LotSurface.textTertiary else LotSurface.textPrimary
    val subColor = if (isPast) LotSurface.textTertiary else LotSurface.textSecondary
    val timeRange = "${TimeLabels.clock(cell.start, zone)} to ${TimeLabels.clock(cell.end, zone)}"
    // Spoken description: title, channel, time range and live/catch-up state.
    val a11y = when (val c = cell) {
        is GuideCell.Programme -> buildString {
            // Live is checked before catch-up, so a description holds at most one of the two
            // states.
            append("${c.airing.title}, ${channel.name}, $timeRange")
            when {
                isCurrent -> append(", live")
                replay -> append(", catch-up")
            }
        }
        is GuideCell.Gap -> "${channel.name}, $timeRange, listings unavailable, select to watch"
    }
    // Container colour changes by state, but every focused cell gets the same focused colour.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape = LotShape.cell),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = container,
            contentColor = LotSurface.textPrimary,
            focusedContainerColor = colors.focusedCell,
            focusedContentColor = Color.White,
        ),
        // Focused cells get a border, a glow and a slight scale-up.
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = LotShape.cell),
        ),
        glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(LotFocus.glow, LotFocus.glowElevation)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = LotFocus.CellScale),
        modifier = modifier
            // The 4dp gap stays inside the cell's own slot, so the next cell starts at its startX.
            .padding(end = 4.dp)
            .width(width - 4.dp)
            .fillMaxHeight()
            .onFocusChanged { if (it.isFocused) onFocused() }
            .semantics(mergeDescendants = true) { contentDescription = a11y },
    ) {
        // Shift the contents right while the cell's start is scrolled out of view, so the
        // title stays readable.
        val visibleStart = with(LocalDensity.current) { scroll.value.toDp() }
        // How far the cell's left edge is scrolled past the viewport, capped to the cell's inner
        // width; scroll 300dp, startX 200dp and width 240dp give a 100dp shift. Reading
        // scroll.value here recomposes the cell as the shared scroll moves.
        val shift = (visibleStart - startX).coerceIn(0.dp, (width - 4.dp).coerceAtLeast(0.dp))
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = shift)
                .padding(horizontal = spec.cellPadding, vertical = 6.dp),
        ) {
            // Gaps show only their time range; programmes show a title row and maybe a
            // description.
            when (val c = cell) {
                is GuideCell.Programme -> Column(modifier = Modifier.align(Alignment.CenterStart)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // LIVE and the replay mark rely on the same isCurrent/isPast split, so at
                        // most one of them appears.
                        if (isCurrent) Text("LIVE", color = colors.live, style = androidx.tv.material3.MaterialTheme.typography.labelSmall)
                        if (replay) Text("\u21BA", color = LotSurface.textTertiary, style = androidx.tv.material3.MaterialTheme.typography.labelSmall)
                        Text(c.airing.title, color = titleColor, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, style = androidx.tv.material3.MaterialTheme.typography.titleSmall)
                    }
                    // The description line appears only on cells of 30 minutes or more and only
                    // when the spec is not compressed.
                    if (cell.durationMinutes >= 30 && !spec.compressed) {
                        // Trimmed to 80 characters before ellipsis handling; a null description
                        // shows an empty line.
                        Text(c.airing.description?.take(80) ?: "", color = subColor, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, style = androidx.tv.material3.MaterialTheme.typography.labelSmall)
                    }
                }
                is GuideCell.Gap -> Text(
                    "${TimeLabels.clock(c.start, zone)} to ${TimeLabels.clock(c.end, zone)}",
                    color = subColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = androidx.tv.material3.MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.CenterStart),
                )
            }
            // Progress bar along the bottom of the airing on now.
            if (isCurrent) {
                // Elapsed part of the airing.
                val total = Duration.between(cell.start, cell.end).toMillis().coerceAtLeast(1L)
                // A 60-minute airing 15 minutes in gives 0.25, filling a quarter of the cell.
                val elapsed = Duration.between(cell.start, now).toMillis().coerceIn(0L, total)
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(elapsed.toFloat() / total)
                        .height(2.dp)
                        .background(colors.live),
                )
            }
        }
    }
}

// Draws the half-hour clock labels and the "Now" marker along a horizontally scrolling timeline.
@Composable
private fun TimeRuler(
    window: GuideWindow,
    now: Instant,
    zone: ZoneId,
    scroll: ScrollState,
    nowX: Dp,
    showNow: Boolean,
) {
    // Needed for the colour of the "Now" pill.
    val colors = LocalGuideColors.current
    // Full timeline width; a 390-minute window is 1560dp wide.
    val total = DpPerMinute * window.minutes.toFloat()
    Box(
        Modifier
            .fillMaxSize()
            .horizontalScroll(scroll),
    ) {
        Box(
            Modifier
                .width(total)
                .fillMaxHeight(),
        ) {
            // Labels start at the window start and step every 30 minutes up to, not including, the
            // end.
            var t = window.start
            while (t.isBefore(window.end)) {
                // Label position in dp from the window start; the 18:30 label of an 18:00 window
                // sits at 120dp.
                val x = DpPerMinute * Duration.between(window.start, t).toMinutes().toFloat()
                // Suppress a clock label that would sit on top of the "Now" marker.
                val nearNow = showNow && x in (nowX - 84.dp)..(nowX + 28.dp)
                // Skips labels in the last 64dp (16 minutes) so none sits at the end of the
                // timeline.
                if (!nearNow && x < total - 64.dp) {
                    // The alpha is read in the draw layer, so a label is hidden without
                    // recomposition once its x lies more than 2px left of the scroll position.
                    Text(
                        text = TimeLabels.clock(t, zone),
                        modifier = Modifier
                            .offset(x = x)
                            .align(Alignment.CenterStart)
                            .graphicsLayer { alpha = if (x.toPx() < scroll.value - 2f) 0f else 1f },
                        style = LotType.caption,
                        color = LotSurface.textTertiary,
                    )
                }
                // One step is 1800 seconds, one half hour.
                t = t.plusSeconds(1800L)
            }
            // The pill is placed 20dp left of nowX so it sits over the now-line drawn in the grid.
            if (showNow) {
                Text(
                    text = "Now",
                    modifier = Modifier
                        .offset(x = nowX - 20.dp)
                        .align(Alignment.CenterStart)
                        .background(colors.nowLine, LotShape.pill)
                        .padding(horizontal = LotSpace.m, vertical = 2.dp),
                    style = LotType.caption,
                    color = Purple.background,
                )
            }
        }
    }
}
