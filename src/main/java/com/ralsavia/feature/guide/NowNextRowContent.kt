/*
 * Draws one row of a TV guide's now/next view: a ChannelLogoTile, a fixed-width column with the
 * channel number and name, a wider column with the current airing's title over a progress track,
 * and a narrower column with the following airing and its start time. The caller supplies the row,
 * both airings, the guide colors and the time zone. Nothing is remembered between recompositions,
 * so the row redraws purely from its arguments.
 */
package com.ralsavia.feature.guide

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.GuideColors
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.NowNextRow
import com.ralsavia.core.model.TimeLabels
import java.time.ZoneId

@Composable
internal fun NowNextRowContent(
    row: NowNextRow,
    now: Airing?,
    next: Airing?,
    colors: GuideColors,
    zone: ZoneId,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = LotSpace.l),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(LotSpace.l),
    ) {
        ChannelLogoTile(row.channel)

        Column(
            modifier = Modifier.width(180.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null displayNumber becomes an empty string, so the Text is still laid out and the
            // name below stays in the same place on every row.
            Text(
                text = row.channel.displayNumber ?: "",
                style = LotType.label,
                color = LotSurface.textTertiary,
                maxLines = 1,
            )
            Text(
                text = row.channel.name,
                style = LotType.bodyStrong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Column(
            modifier = Modifier.weight(1.4f),
            verticalArrangement = Arrangement.spacedBy(LotSpace.s),
            horizontalAlignment = Alignment.Start,
        ) {
            // When there is no current airing, the fallback text is shown and the track below
            // stays unfilled.
            Text(
                text = now?.title ?: "Listings unavailable",
                style = LotType.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Progress track; filled up to how far the current airing has run
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(Color.White.copy(alpha = 0.12f), LotShape.pill),
            ) {
                // A null progress counts as 0, and values are clamped so the fill never overflows
                // the track; 1.3 draws a full bar and -0.2 draws none.
                val fraction =
                    (row.progress ?: 0f).coerceIn(0f, 1f)
                // The fill depends on now, not on progress, so a progress value with no current
                // airing draws only the faint track.
                if (now != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction)
                            .background(colors.nowLine, LotShape.pill),
                    )
                }
            }
        }

        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Without a next airing the column stays empty but keeps its weighted width, so the
            // columns line up from row to row.
            if (next != null) {
                Text(
                    text = "Next · ${TimeLabels.clock(next.start, zone)}",
                    style = LotType.label,
                    color = LotSurface.textTertiary,
                    maxLines = 1,
                )
                Text(
                    text = next.title,
                    style = LotType.body,
                    color = LotSurface.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
