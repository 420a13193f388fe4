/*
 * Three reusable TV-styled Compose pieces for the player screens: a clickable list row, a
 * horizontal progress bar and a small live badge. Each composable stands alone and shares no state
 * with the others. All of them take their colours, spacing, shapes and type from the design-system
 * objects, so changing those objects restyles every caller.
 */
package com.ralsavia.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * The shared list/settings row.
 * Give it title/subtitle through [content]; selection, the focus fill and the
 * shape are all handled here so every menu looks the same.
 */
@Composable
fun LotRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // The TV Surface drives the whole look from its interaction state. At rest the container is
    // white at 12% alpha when selected and 4% when not. Focus swaps in the purple focused fill,
    // scales the row to 1.03, and adds the border and glow. Pressing shows the primary purple.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = ClickableSurfaceDefaults.shape(shape = LotShape.card),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.White.copy(alpha = if (selected) 0.12f else 0.04f),
            contentColor = LotSurface.textPrimary,
            focusedContainerColor = Purple.focused,
            focusedContentColor = Color.White,
            pressedContainerColor = Purple.primary,
            pressedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(LotFocus.borderWidth, LotFocus.border),
                shape = LotShape.card,
            ),
        ),
        glow = ClickableSurfaceDefaults.glow(
            focusedGlow = Glow(elevationColor = LotFocus.glow, elevation = LotFocus.glowElevation),
        ),
    ) {
        // The inner Row repeats the 56dp minimum height so that content stays vertically centred
        // across the full surface height. Its padding and spacing apply to whatever children the
        // caller supplies.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = LotSpace.l, vertical = LotSpace.s),
            horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}

/**
 * A progress bar: a faint track with a purple-accent fill and, when [scrubber]
 * is set, a white marker dot at the current position.
 */
@Composable
fun LotProgress(
    fraction: Float,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    scrubber: Boolean = false,
) {
    // Clamping keeps the fill width and spacer weights in range, so a fraction of 1.4 draws a full
    // bar and -0.2 draws an empty one.
    val f = fraction.coerceIn(0f, 1f)
    val track = Color.White.copy(alpha = 0.20f)
    if (!scrubber) {
        Box(
            modifier = modifier.fillMaxWidth().height(height).background(track, CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // At zero progress no fill box is composed, so only the track shows.
            if (f > 0f) {
                Box(
                    modifier = Modifier.fillMaxWidth(f).height(height)
                        .background(Purple.accent, CircleShape),
                )
            }
        }
    } else {
        // The container is as tall as the 16dp dot. Centre-start alignment places the thinner
        // track and fill in the middle of that height, and the dot row sits over them.
        val dot = 16.dp
        Box(modifier = modifier.fillMaxWidth().height(dot), contentAlignment = Alignment.CenterStart) {
            Box(modifier = Modifier.fillMaxWidth().height(height).background(track, CircleShape))
            Box(modifier = Modifier.fillMaxWidth(f).height(height)
                .background(Purple.accent, CircleShape))
            // scrubber dot at f, positioned with weighted spacers on both sides
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // Compose rejects a weight of zero, so each spacer is floored at 0.0001 for the f
                // = 0 and f = 1 ends. With f = 0.25, the width left after the dot is split 1:3,
                // which puts the dot's left edge a quarter of the way along. At the extremes the
                // dot stays inside the bar.
                Spacer(Modifier.weight(f.coerceAtLeast(0.0001f)))
                Box(modifier = Modifier.size(dot).background(Color.White, CircleShape))
                Spacer(Modifier.weight((1f - f).coerceAtLeast(0.0001f)))
            }
        }
    }
}

/** "● LIVE" pill tinted with [Purple.live], white dot + text. */
@Composable
fun LiveBadge(modifier: Modifier = Modifier, text: String = "LIVE") {
    // RoundedCornerShape(50) means 50% corners, which rounds the ends into a pill whatever the
    // text length.
    Row(
        modifier = modifier.background(Purple.live, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(6.dp).background(Color.White, CircleShape))
        Text(text, color = Color.White, style = LotType.caption)
    }
}
