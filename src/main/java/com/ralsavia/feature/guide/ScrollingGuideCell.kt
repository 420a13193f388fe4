/*
 * Draws one focusable guide cell as a Surface whose size and horizontal offset come from the
 * caller. The cell shows either a programme's title and times or a placeholder for a gap. Its text
 * column goes through a custom layout that moves it right by however far the grid's horizontal
 * scroll has passed the cell's start. This keeps the text readable while the cell's left edge is
 * scrolled out of view. For the current programme, a 2 dp bar along the bottom fills in proportion
 * to the time elapsed up to `now`.
 */
package com.ralsavia.feature.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.GuideColors
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.model.TimeLabels
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

// One guide cell: programme text kept in view while the grid scrolls, plus the live progress bar.
@Composable
private fun GuideCellView(
    cell: GuideCell,
    providerSlug: String,
    isCurrent: Boolean,
    now: Instant,
    colors: GuideColors,
    width: Dp,
    height: Dp,
    offsetX: Dp,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    canReplay: (String, Instant) -> Boolean,
    zone: ZoneId,
    gridScroll: ScrollState,
    spec: DensitySpec,
) {
    // Kept as its own value so the layout lambda below can compare the cell's start with the grid
    // scroll position.
    val startX = offsetX
    // Only programme cells can be replayable, so gap cells never get the replay mark or the
    // Catch-up suffix.
    val replay = cell is GuideCell.Programme && canReplay(providerSlug, cell.airing.end)
    val titleColor = LotSurface.textPrimary
    val subColor = LotSurface.textSecondary
    // The focus callback fires only when focus is gained; losing focus reports nothing.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .width(width)
            .height(height)
            .offset(x = offsetX)
            .onFocusChanged { if (it.isFocused) onFocused() },
    ) {
        Box(Modifier.fillMaxSize()) {
            // Clip under the pinned channel column + keep cell text in viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .layout { measurable, constraints ->
                        val raw = gridScroll.value - startX.roundToPx()
                        // Reserves 40 dp so the slide can never push the text out of the cell; at
                        // least that much width always stays for the text.
                        val pad = 40.dp.roundToPx()
                        // Worked example: scroll 500 px and start 300 px give raw 200; with
                        // maxWidth 600 px and pad 80 px the cap is 520, so slide is 200. A
                        // negative raw (cell not yet scrolled past) gives 0, and a cell narrower
                        // than pad also gives 0.
                        val slide = raw.coerceAtLeast(0).coerceAtMost((constraints.maxWidth - pad).coerceAtLeast(0))
                        // Shrinking maxWidth by the slide keeps the moved text inside the cell's
                        // right edge, so it ellipsizes instead of overflowing.
                        val cw = constraints.copy(minWidth = 0, maxWidth = constraints.maxWidth - slide)
                        val p = measurable.measure(cw)
                        // Reports the full width whatever the slide, so the cell's footprint stays
                        // fixed while only the content moves.
                        layout(constraints.maxWidth, p.height) { p.place(slide, 0) }
                    }
                    .padding(horizontal = LotSpace.m, vertical = spec.cellPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                when (cell) {
                    is GuideCell.Programme -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A weight with fill = false lets a long title shrink and ellipsize to
                            // leave room for the replay glyph, without stretching a short title.
                            Text(
                                cell.airing.title,
                                color = titleColor,
                                style = spec.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            if (replay) {
                                Text(" ↺", color = LotFocus.border, style = spec.title, maxLines = 1)
                            }
                        }
                        // Below 170 dp only the start time is shown.
                        val narrow = width < 170.dp
                        // Narrow cells show only the start clock. Wider cells show start – end
                        // plus at most one suffix; Live wins over Catch-up when both apply.
                        val timeText = buildString {
                            append(TimeLabels.clock(cell.airing.start, zone))
                            if (!narrow) {
                                append(" – ")
                                append(TimeLabels.clock(cell.airing.end, zone))
                                if (isCurrent) append(" · Live")
                                else if (replay) append(" · Catch-up")
                            }
                        }
                        Text(
                            timeText,
                            color = subColor,
                            style = spec.sub,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    is GuideCell.Gap -> {
                        // Gap cells show fixed placeholder lines in the tertiary colour but stay
                        // clickable through the Surface.
                        Text(
                            "Listings unavailable",
                            color = LotSurface.textTertiary,
                            style = spec.title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "Select to watch",
                            color = LotSurface.textTertiary,
                            style = spec.sub,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Live progress on the now cell.
            if (isCurrent && cell is GuideCell.Programme) {
                // Drawn after the text column, so the bar sits on top of it along the bottom edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(
                            run {
                                // The fill fraction is elapsed seconds over total seconds, clamped
                                // to 0..1. For example, 30 minutes into a 60-minute airing gives
                                // 0.5; before the start it is 0, and after the end it is 1.
                                val total = Duration
                                    .between(cell.airing.start, cell.airing.end).seconds.toFloat()
                                val elapsed = Duration
                                    .between(cell.airing.start, now).seconds.toFloat()
                                (elapsed / total).coerceIn(0f, 1f)
                            },
                        )
                        .height(2.dp)
                        .background(colors.nowLine),
                )
            }
        }
    }
}
