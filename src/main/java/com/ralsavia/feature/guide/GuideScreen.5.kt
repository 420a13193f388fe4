package com.ralsavia.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.Channel

// Channel logo tile: draws up to three initials of a channel's name inside a small raised box.
@Composable
fun ChannelLogoTile(channel: Channel) {
    // Splitting on single spaces leaves empty parts for repeated spaces, which the blank filter
    // drops. For example, "BBC  One HD Extra" gives "BOH", and an empty name gives an empty tile.
    val initials = channel.name.split(' ')
        .filter { it.isNotBlank() }
        .take(3)
        .joinToString("") { it.first().uppercase() }

    Box(
        modifier = Modifier
            .size(width = 48.dp, height = 32.dp)
            .background(LotSurface.raised, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the initials on a single line inside the fixed 48x32 box.
        Text(text = initials, color = LotSurface.textSecondary, maxLines = 1, style = LotType.caption)
    }
}
