/*
 * Wraps content in the app theme by resolving an accent name to three colors. The colors feed both
 * the GuideColors provided through LocalGuideColors and the primary and secondary of a TV Material
 * dark scheme. LocalDensity is replaced so a caller's reading-size multiplier scales all sp text.
 * Outside any LotEpgTheme, LocalGuideColors falls back to GuideColors().
 */
package com.ralsavia.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/** Carries the user's chosen accent + derived focus family through the tree. */
val LocalGuideColors = staticCompositionLocalOf { GuideColors() }

private val PurpleScheme = darkColorScheme(
    primary = Purple.primary,
    onPrimary = Color.White,
    surface = Purple.surface,
    onSurface = Purple.textPrimary,
    secondary = Purple.accent,
    onSecondary = Purple.background,
    background = Purple.background,
    onBackground = Purple.textPrimary,
    surfaceVariant = Purple.surfaceRaised,
    onSurfaceVariant = Purple.textSecondary,
    error = Purple.live,
    onError = Color.White,
)

/** Maps an accent name to its accent, primary and focused colors. */
private fun accentColors(accent: String): Triple<Color, Color, Color> = when (accent) {
    "Violet" -> Triple(Color(0xFFC4A6FF), Color(0xFF8B5CF6), Color(0xFF45306E))
    "Orchid" -> Triple(Color(0xFFE9A8F2), Color(0xFFA855C7), Color(0xFF4A2A5C))
    "Indigo" -> Triple(Color(0xFF9DA8FF), Color(0xFF5B4BDB), Color(0xFF2E2D66))
    else -> Triple(Purple.accent, Purple.primary, Purple.focused) // Purple
}

@Composable
fun LotEpgTheme(
    accent: String = "Purple",
    /** Reading-size multiplier: scales sp units via Density.fontScale, clamped to 0.5..2. */
    fontScale: Float = 1.0f,
    content: @Composable () -> Unit,
) {
    // "Orchid" takes its own branch's three colors, while any unlisted name, including different
    // casing, falls through to the Purple palette defaults.
    val (accentColor, primary, focused) = accentColors(accent)
    val baseDensity = LocalDensity.current
    // Only the font scale changes and pixel density is kept: with a system fontScale of 1.3 and
    // fontScale 3.0, the multiplier clamps to 2.0, giving 2.6.
    val scaledDensity = Density(baseDensity.density, baseDensity.fontScale * fontScale.coerceIn(0.5f, 2.0f))
    CompositionLocalProvider(
        LocalGuideColors provides GuideColors(nowLine = accentColor, focusedCell = focused),
        LocalDensity provides scaledDensity,
    ) {
        MaterialTheme(
            colorScheme = PurpleScheme.copy(primary = primary, secondary = accentColor),
            typography = LotTypography,
        ) {
            // Pin the content color to the scheme's onSurface.
            CompositionLocalProvider(
                androidx.tv.material3.LocalContentColor provides PurpleScheme.onSurface,
            ) {
                content()
            }
        }
    }
}

@Composable
fun LotEpgTheme(content: @Composable () -> Unit) {
    // A call passing only a lambda resolves here, since Kotlin prefers the overload that needs no
    // default arguments, and it forwards the same defaults.
    LotEpgTheme(accent = "Purple", fontScale = 1.0f, content = content)
}
