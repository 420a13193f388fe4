/*
 * Holds the raw palette as fixed ARGB colors that LotSurface and the dark scheme in Theme.kt read,
 * so changing one here changes every role built from it.
 */
package com.ralsavia.core.designsystem

import androidx.compose.ui.graphics.Color

/** The app's color palette. */
object Purple {
    val background = Color(0xFF0E0A16)
    val surface = Color(0xFF1C1529)
    val surfaceRaised = Color(0xFF241B35)
    val surfaceSunken = Color(0xFF140F1C)
    val channelColumn = Color(0xFF17111F)
    val focused = Color(0xFF3A2A5C)
    val outline = Color(0xFF6B5C86)

    /**
     * accent, primary and focused are also what accentColors returns for unmatched accent names.
     */
    val accent = Color(0xFFA78BFA)
    val primary = Color(0xFF7C3AED)
    val catchUp = Color(0xFFC4A6FF)

    val textPrimary = Color(0xFFF1EDF7)
    val textSecondary = Color(0xFFB3A9C4)
    val textBody = Color(0xFFD3CCE0)
    val live = Color(0xFFC0352A)
    val stale = Color(0xFFE9A8F2)

    val focusRing = Color(0xFFFFFFFF)
}
