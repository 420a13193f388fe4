package com.ralsavia.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.GlassPanel
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple

/**
 * The channel banner: a glass strip along the bottom with number and name, the programme on now
 * with its times and progress, the next one, a catch-up mark, the codec line and "AD".
 */
@Composable
fun ChannelBanner(
    info: BannerInfo,
    modifier: Modifier = Modifier,
    codecLine: String? = null,
    audioDescribed: Boolean = false,
) {
    GlassPanel(modifier.padding(LotSpace.safe).fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m), verticalAlignment = Alignment.CenterVertically) {
            info.number?.let { Text(it, style = LotType.title, color = LotSurface.textSecondary) }
            Text(info.name, style = LotType.title, color = LotSurface.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (info.catchup) Text("Catch-up", style = LotType.label, color = Purple.catchUp)
            if (audioDescribed) Text("AD", style = LotType.label, color = LotSurface.textSecondary)
        }
        info.nowTitle?.let { title ->
            Text(listOfNotNull(title, info.nowTimes).joinToString("  "), style = LotType.bodyStrong, color = LotSurface.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        info.progress?.let { LotProgress(it) }
        info.nextTitle?.let { title ->
            Text("Next: " + listOfNotNull(info.nextTime, title).joinToString("  "), style = LotType.body, color = LotSurface.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        codecLine?.let { Text(it, style = LotType.caption, color = LotSurface.textTertiary) }
    }
}
