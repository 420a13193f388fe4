/*
 * Names surface and text color roles by pointing at Purple palette entries, adding translucent
 * variants via copy(alpha) and a black scrim; all values are fixed when the object first loads.
 */
package com.ralsavia.core.designsystem

import androidx.compose.ui.graphics.Color

/** Surface (background) color roles. */
object LotSurface {
    val background = Purple.background
    val surface = Purple.surface
    val raised = Purple.surfaceRaised
    /** Surface at 88% alpha. */
    val glass = Purple.surface.copy(alpha = 0.88f)
    val scrim = Color.Black.copy(alpha = 0.6f)

    val textPrimary = Purple.textPrimary
    val textSecondary = Purple.textSecondary
    val textTertiary = Purple.textSecondary.copy(alpha = 0.8f)

    // The names some screens use in PascalCase.
    @get:JvmName("getTextPrimaryAlias") val TextPrimary = textPrimary
    @get:JvmName("getTextSecondaryAlias") val TextSecondary = textSecondary
    @get:JvmName("getGlassAlias") val Glass = glass
}
