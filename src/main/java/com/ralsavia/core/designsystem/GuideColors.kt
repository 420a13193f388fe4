/*
 * Holds the colour set for guide drawing: live, stale and catch-up states, the now line, focus,
 * cells and gaps. Each colour defaults to a Purple palette value, so copy() can override single
 * entries.
 */
package com.ralsavia.core.designsystem

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
data class GuideColors(
    val live: Color = Purple.live,
    val stale: Color = Purple.stale,
    val catchUp: Color = Purple.catchUp,
    val nowLine: Color = Purple.accent,
    val focusRing: Color = Purple.focusRing,
    val channelColumn: Color = Purple.channelColumn,
    val pastCell: Color = Purple.surfaceSunken,
    val cell: Color = Purple.surface,
    val focusedCell: Color = Purple.focused,
    val gapOutline: Color = Purple.outline,
)
