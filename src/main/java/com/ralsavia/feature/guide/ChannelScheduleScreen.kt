/*
 * Renders a TV list of one channel's airings, grouped under day headers, with each row clickable
 * through onSelect. Airings are grouped by day, and one target airing is picked. The position of
 * that airing in the flattened list of headers and rows sets the starting scroll position. A
 * frame-by-frame retry then moves d-pad focus onto the target's row. ListRow supplies the
 * focusable, spoken row, and Badge supplies the small status pills inside it.
 */
package com.ralsavia.feature.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.EmptyState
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
import com.ralsavia.core.model.ScheduleDays
import com.ralsavia.core.model.TimeLabels
import java.time.Instant
import java.time.ZoneId

/**
 * Focused schedule for one channel across all known days.
 * Scrolls to and focuses "now" (falling back to the next upcoming airing,
 * or else the last one). Handles empty schedules.
 */
@Composable
fun ChannelScheduleScreen(
    channel: Channel,
    airings: List<Airing>,
    now: Instant,
    zone: ZoneId,
    onSelect: (Airing) -> Unit,
    modifier: Modifier = Modifier,
    followed: Set<String> = emptySet(),
) {
    // Keyed on airings, now and zone, so the grouping is recomputed only when one of them changes.
    val byDay = remember(airings, now, zone) { ScheduleDays.group(airings, now, zone) }
    // The target is the first airing by start time whose covers(now) is true, else the first that
    // starts after now, else the last one; it is null only when airings is empty. With airings at
    // 9, 10 and 11 and now at 12, none covers or follows now, so the 11 airing is picked.
    val target = remember(airings, now) {
        airings.sortedBy { it.start }.let { sorted ->
            sorted.firstOrNull { it.covers(now) } ?: sorted.firstOrNull { it.start.isAfter(now) } ?: sorted.lastOrNull()
        }
    }
    // Lazy flattening index so "now" maps to a scroll position deterministically.
    val nowIndex = remember(byDay, target) {
        // i walks the lazy items in the same order the LazyColumn emits them, one header and then
        // that day's airings. With days of 3 and 2 airings, the second day's first airing gets
        // index 5: header 0, rows 1 to 3, header 4, row 5. If no airing matches, idx stays 0.
        var i = 0; var idx = 0
        for (d in byDay) { i += 1; for (a in d.airings) { if (a.id == target?.id) idx = i; i += 1 } }
        idx
    }
    // Starting one item above the target keeps the row before it, often its day header, in view;
    // maxOf clamps this at 0. The state only takes this index when it is first created.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = maxOf(nowIndex - 1, 0))
    // Move d-pad focus to the target row's own requester whenever the target row changes.
    val focus = remember { FocusRequester() }
    // Keying the effect on the id restarts the retry loop only when a different airing becomes the
    // target.
    val targetId = target?.id
    LaunchedEffect(targetId) {
        // requestFocus() throws until the row is attached; retry for a few frames.
        repeat(12) {
            // Each attempt waits one frame, so focus is tried for up to 12 frames and then dropped
            // silently. With no target, no row holds the requester, so every attempt fails.
            if (runCatching { focus.requestFocus() }.isSuccess) return@LaunchedEffect
            withFrameNanos { }
        }
    }

    // The remembered values and the effect come before this branch, so they are set up the same
    // way whether or not the list is empty.
    if (airings.isEmpty()) {
        EmptyState(
            title = "No schedule for this channel",
            body = "The guide has no listings for it yet. Try refreshing the guide in Settings.",
            modifier = modifier,
        )
        return
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.L),
    ) {
        Text(
            text = channelLabel(channel.displayNumber, channel.name),
            style = LotType.title,
            color = LotSurface.TextPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // weight(1f) gives the list the height left under the title, and focusRestorer returns
        // focus to the last focused row when d-pad focus re-enters the list.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).focusRestorer(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(LotSpace.S),
        ) {
            byDay.forEach { day ->
                item(key = "day:${day.date}") {
                    Text(
                        text = day.label,
                        style = LotType.headline,
                        color = LotSurface.TextPrimary,
                        modifier = Modifier.padding(top = LotSpace.M, bottom = LotSpace.XS),
                    )
                }
                // Rows are keyed by airing id, so a row keeps its identity when the list changes
                // around it.
                items(day.airings.size, key = { day.airings[it].id }) { idx ->
                    val airing = day.airings[idx]
                    val state = Browse.state(airing, channel, now)
                    val isFollowed = airing.id in followed
                    val time = TimeLabels.clock(airing.start, zone)
                    // Give the row one spoken summary: title, time, live/catch-up
                    // state and "Following" when relevant.
                    val headline = listOf(
                        airing.title,
                        time,
                        when (state) {
                            AiringState.Live -> "live"
                            AiringState.CatchUp -> "catch-up available"
                            AiringState.Past -> "ended"
                            AiringState.Upcoming -> ""
                        },
                        if (isFollowed) "following" else "",
                    ).filter { it.isNotEmpty() }.joinToString(". ")
                    // Only the target row carries the focus requester.
                    ListRow(
                        onClick = { onSelect(airing) },
                        headline = headline,
                        modifier = if (airing.id == target?.id)
                            Modifier.focusRequester(focus)
                        else Modifier,
                        dimmed = state == AiringState.Past,
                    ) {
                        // The fixed 96.dp width lines the times up in one column across rows.
                        Text(
                            text = time,
                            style = LotType.label,
                            color = LotSurface.TextSecondary,
                            maxLines = 1,
                            modifier = Modifier.width(96.dp),
                        )
                        Text(
                            text = airing.title,
                            style = LotType.bodyStrong,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Following comes before the state badge, and only Live and CatchUp get a
                        // state badge. Past is shown through dimming instead.
                        if (isFollowed) Badge("Following")
                        when (state) {
                            AiringState.Live -> Badge("LIVE", emphasized = true)
                            AiringState.CatchUp -> Badge("Catch-up")
                            else -> Unit
                        }
                    }
                }
            }
        }
    }
}

/** A focusable row of [content], read out as [headline]; [dimmed] greys out an ended airing. */
@Composable
internal fun ListRow(
    onClick: () -> Unit,
    headline: String,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // The dimmed flag changes only the unfocused content colour, because focused content is always
    // white. Focus also switches to the focused container colour, adds the focus border and scales
    // the row to 1.02. Merging descendants with a single contentDescription makes the headline the
    // row's spoken label.
    val colors = LocalGuideColors.current
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = headline },
        shape = ClickableSurfaceDefaults.shape(LotShape.card),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = colors.cell,
            contentColor = if (dimmed) LotSurface.textTertiary else LotSurface.textPrimary,
            focusedContainerColor = colors.focusedCell,
            focusedContentColor = Color.White,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = LotShape.card),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(
            Modifier.padding(horizontal = LotSpace.l, vertical = LotSpace.m),
            horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** A small pill label; [emphasized] draws it in the live colour. */
@Composable
internal fun Badge(text: String, emphasized: Boolean = false) {
    // The background is drawn before the padding, so the pill colour fills the padded area.
    // Emphasized badges pair white text with the live colour, and the others use secondary text on
    // a raised surface.
    Text(
        text,
        style = LotType.caption,
        color = if (emphasized) Color.White else LotSurface.textSecondary,
        maxLines = 1,
        modifier = Modifier
            .background(if (emphasized) Purple.live else LotSurface.raised, LotShape.pill)
            .padding(horizontal = LotSpace.s, vertical = 1.dp),
    )
}
