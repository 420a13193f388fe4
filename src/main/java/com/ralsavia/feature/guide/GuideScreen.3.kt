package com.ralsavia.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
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
import com.ralsavia.core.model.TimeLabels
import java.time.Instant
import java.time.ZoneId

// Hero panel for a channel and its airing: title, live/catch-up badge with meta line, and description.
@Composable
fun GuideHero(channel: Channel?, airing: Airing?, zone: ZoneId, now: Instant, modifier: Modifier = Modifier) {
    // Trimming removes the leading space when displayNumber is null, so a channel named "News"
    // gives "News" rather than " News". A null channel gives "".
    val channelLabel = channel?.let { ("${it.displayNumber.orEmpty()} ${it.name}").trim() }.orEmpty()
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.Start) {
        Text(
            airing?.title ?: channel?.name.orEmpty(), style = LotType.title,
            color = LotSurface.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // "Listings unavailable" shows only when a channel exists but has no airing.
        val meta = if (airing != null) listOf(channelLabel, "${TimeLabels.clock(airing.start, zone)} – ${TimeLabels.clock(airing.end, zone)}")
        else listOf(channelLabel, if (channel != null) "Listings unavailable" else "")
        Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.s), verticalAlignment = Alignment.CenterVertically) {
            // LIVE takes precedence over catch-up. The catch-up check also needs a channel, so a
            // null channel never shows a badge for a past airing.
            if (airing != null && airing.covers(now)) {
                Text("LIVE", style = LotType.caption, color = Color.White,
                    modifier = Modifier.background(Purple.live, LotShape.pill).padding(horizontal = LotSpace.s, vertical = 1.dp))
            } else if (airing != null && channel != null && Browse.state(airing, channel, now) == AiringState.CatchUp) {
                Text("↺ Catch-up", style = LotType.caption, color = LotFocus.border,
                    modifier = Modifier.background(LotSurface.raised, LotShape.pill).padding(horizontal = LotSpace.s, vertical = 1.dp))
            }
            // Empty parts are dropped so no stray " · " appears. With no channel and no airing,
            // both parts are "" and the line renders empty.
            Text(meta.filter { it.isNotEmpty() }.joinToString(" · "), style = LotType.bodyStrong, color = LotSurface.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A null airing makes the safe-call chain null, so blank and missing descriptions both
        // hide this line.
        if (!airing?.description.isNullOrBlank()) {
            Text(airing?.description.orEmpty(), style = LotType.body, color = LotSurface.textSecondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = LotSpace.xs))
        }
    }
}
