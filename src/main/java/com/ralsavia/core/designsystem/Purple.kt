package com.ralsavia.core.designsystem

import androidx.compose.ui.graphics.Color

/** The app's color palette. */
object Purple {
    val Background = Color(0xFF0E0A16)
    val Surface = Color(0xFF1C1529)
    val SurfaceRaised = Color(0xFF241B35)
    val SurfaceSunken = Color(0xFF140F1C)
    val ChannelColumn = Color(0xFF17111F)
    val Focused = Color(0xFF3A2A5C)
    val Outline = Color(0xFF6B5C86)

    /**
     * Accent, Primary and Focused are the Purple accent's defaults; the theme swaps them for other
     * accent names.
     */
    val Accent = Color(0xFFA78BFA)
    val Primary = Color(0xFF7C3AED)
    val CatchUp = Color(0xFFC4A6FF)

    val TextPrimary = Color(0xFFF1EDF7)
    val TextSecondary = Color(0xFFB3A9C4)
    val TextBody = Color(0xFFD3CCE0)
    val Live = Color(0xFFC0352A)
    val Stale = Color(0xFFE9A8F2)

    val FocusRing = Color(0xFFFFFFFF)
}
