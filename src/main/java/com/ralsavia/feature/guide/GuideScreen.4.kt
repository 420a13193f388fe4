package com.ralsavia.feature.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.model.Channel

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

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
    val colors = LocalGuideColors.current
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
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
            modifier = Modifier.width(ChannelColumnWidth - 8.dp).height(spec.rowHeight)
                .semantics { contentDescription = "${channel.displayNumber ?: ""} ${channel.name}, channel options" },
        ) {
            Row(
                Modifier.fillMaxSize().padding(horizontal = LotSpace.m),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            ) {
                ChannelLogoTile(channel)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // A missing number shows as an empty string instead of leaving the Text out.
                    Text(
                        text = channel.displayNumber ?: "",
                        style = spec.channelNumber,
                        color = LotSurface.textTertiary,
                        maxLines = 1,
                    )
                    // The name is drawn brighter only for the channel that is playing.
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
        // With the header at ChannelColumnWidth - 8.dp, this 8dp gap makes header plus gap exactly
        // ChannelColumnWidth.
        Spacer(Modifier.width(8.dp))
        // Programme cells, laid out side by side and scrolled horizontally. The cell that
        // is on air now gets the focus requester.
        val focusCell = cells.firstOrNull { !it.start.isAfter(now) && it.end.isAfter(now) }
        // The vertical padding centres the rowHeight cells in the rowSlot. For example, a 72dp
        // slot and 60dp cells give 6dp above and below, which is why the alignment is Top.
        Row(
            Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll).padding(vertical = (spec.rowSlot - spec.rowHeight) / 2),
            verticalAlignment = Alignment.Top,
        ) {
            // Cells are placed back to back in list order with no gaps, so x is the running sum of
            // the widths before this cell.
            var x = 0.dp
            for (cell in cells) {
                val end = cell.end
                // Width scales with whole minutes only, since toMinutes drops the seconds. A 29
                // min 59 s programme gets the same width as a 29-minute one.
                val w = DpPerMinute * Duration.between(cell.start, end).toMinutes().toFloat()
                // Capture the left edge before x advances, so each cell gets its own start and not
                // the next cell's.
                val cx = x
                x += w
                // The focus requester goes only to the cell on air now (start ≤ now < end), and
                // only to the first such cell. If no cell covers now, or focusRequester is null,
                // no cell is attached.
                GuideCellView(
                    cellX = cx,
                    scrollX = scroll,
                    cell = cell,
                    channel = channel,
                    width = w,
                    now = now,
                    zone = zone,
                    specs = spec,
                    hasCatchUp = channel.catchup != null,
                    modifier = if (cell == focusCell && focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
                    onFocused = { onFocused(cell) },
                    onSelect = { onSelect(cell) },
                )
            }
        }
    }
}
