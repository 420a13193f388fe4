package com.ralsavia.core.designsystem

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Focus treatments: scale factors, border and glow. */
object LotFocus {
    /** Focus scale for cards and buttons. */
    const val CardScale = 1.08f
    /**
     * A 100dp button grows to 105dp on focus; cards grow 8% and cells 3%.
     */
    const val ButtonScale = 1.05f

    /** Smaller focus scale for guide cells. */
    const val CellScale = 1.03f

    /** A light inner ring plus an accent outer glow. */
    @Stable
    val border: Color = Color(0xFFC4A6FF)
    val borderWidth: Dp = 2.dp

    /**
     * At 0.45 alpha the glow stays translucent over what lies beneath it.
     */
    @Stable
    val glow: Color = Purple.primary.copy(alpha = 0.45f)
    val glowElevation: Dp = 12.dp

    // The names some screens use in PascalCase.
    @get:JvmName("getBorderAlias") val Border = border
    @get:JvmName("getBorderWidthAlias") val BorderWidth = borderWidth
    @get:JvmName("getGlowAlias") val Glow = glow
    @get:JvmName("getGlowElevationAlias") val GlowElevation = glowElevation
}
