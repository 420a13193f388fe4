package com.ralsavia.core.designsystem

import androidx.compose.ui.graphics.Color

/** Surface (background) color roles. */
object LotSurface {
    /**
     * Roles alias Purple values, so retuning the palette changes these too; none follow the chosen
     * accent.
     */
    val Background = Purple.Background
    val Surface = Purple.Surface
    val Raised = Purple.SurfaceRaised
    /** Surface at 88% alpha. */
    val Glass = Purple.Surface.copy(alpha = 0.88f)
    val Scrim = Color.Black.copy(alpha = 0.6f)

    val TextPrimary = Purple.TextPrimary
    val TextSecondary = Purple.TextSecondary
    val TextTertiary = Purple.TextSecondary.copy(alpha = 0.8f)
}
