package com.ralsavia.feature.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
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
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.model.AiringState
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.TimeLabels
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

@Composable
private fun GuideCellView(
    startX: Dp, scroll: ScrollState, cell: GuideCell, channel: Channel, width: Dp,
    now: Instant, zone: ZoneId, spec: DensitySpec, hasCatchup: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit, onClick: () -> Unit,
) {
    val colors = LocalGuideColors.current
    // Airings are treated as half-open [start, end), so a cell ending exactly at now counts as
    // past and never as current. Past and current can never both be true.
    val isPast = cell.end <= now
    val isCurrent = cell.start <= now && cell.end > now
    // Only past programmes can show the replay marker, and only on channels with catch-up where
    // Browse reports the CatchUp state. Gaps never do.
    val replay = hasCatchup && isPast && cell is GuideCell.Programme &&
        Browse.state(cell.airing, channel, now) == AiringState.CatchUp
    // Gap is checked first, so a gap keeps its dimmed colour whether it is past, current or
    // future.
    val container = when { cell is GuideCell.Gap -> colors.pastCell.copy(alpha = 0.5f); isPast -> Color.Transparent; isCurrent -> LotSurface.raised; else -> colors.cell }
    val titleColor = if (isPast) LotSurface.textTertiary else LotSurface.textPrimary
    val subColor = if (isPast) LotSurface.textTertiary else LotSurface.textSecondary
    val timeRange = "${TimeLabels.clock(cell.start, zone)} to ${TimeLabels.clock(cell.end, zone)}"
    // Spoken description: title, channel, time range and live/catch-up state.
    val a11y = when (val c = cell) {
        is GuideCell.Programme -> buildString {
            append("${c.airing.title}, ${channel.name}, $timeRange")
            // Live and catch-up cannot both apply, since replay needs a past cell and current
            // needs an unfinished one.
            when {
                isCurrent -> append(", live")
                replay -> append(", catch-up")
            }
        }
        is GuideCell.Gap -> "${channel.name}, $timeRange, listings unavailable, select to watch"
    }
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
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
        modifier = modifier
            .width(width - 4.dp)
            .fillMaxHeight()
            .onFocusChanged { if (it.isFocused) onFocused() }
            .semantics(mergeDescendants = true) { contentDescription = a11y },
    ) {
        // Shift the contents right while the cell's start is scrolled out of view, so the
        // title stays readable.
        val visibleStart = with(LocalDensity.current) { scroll.value.toDp() }
        // Slides the contents right by however far the cell's start is scrolled past the left
        // edge. The shift stays within the 4dp-narrower drawn width, and coerceAtLeast keeps that
        // upper bound non-negative so coerceIn gets a valid range. For example, scroll 300dp,
        // startX 200dp and width 180dp give a 100dp shift, and a cell whose start is still in view
        // gets 0.
        val shift = (visibleStart - startX).coerceIn(0.dp, (width - 4.dp).coerceAtLeast(0.dp))
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = shift)
                .padding(horizontal = spec.cellPadding, vertical = 6.dp),
        ) {
            when (val c = cell) {
                is GuideCell.Programme -> Column(modifier = Modifier.align(Alignment.CenterStart)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        if (isCurrent) Text("LIVE", color = colors.live, style = androidx.tv.material3.MaterialTheme.typography.labelSmall)
                        if (replay) Text("\u21BA", color = LotSurface.textTertiary, style = androidx.tv.material3.MaterialTheme.typography.labelSmall)
                        Text(c.airing.title, color = titleColor, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, style = androidx.tv.material3.MaterialTheme.typography.titleSmall)
                    }
                    // The synopsis line shows only for cells of 30 minutes or more outside
                    // compressed density. A missing synopsis renders as empty text, and a long one
                    // is cut to 80 characters before ellipsis.
                    if (cell.durationMinutes >= 30 && !spec.compressed) {
                        Text(c.airing.synopsis?.take(80) ?: "", color = subColor, maxLines = 1,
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
            // Total is at least 1ms, so a zero-length airing cannot divide by zero. Elapsed is
            // clamped so the fraction stays within 0..1. For example, 15 minutes into a 60-minute
            // airing fills 0.25 of the width.
            if (isCurrent) {
                // Elapsed part of the airing.
                val total = Duration.between(cell.start, cell.end).toMillis().coerceAtLeast(1L)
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
