// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry serves:
// the theme members the app calls, handed on to androidx.compose.material3 so both read one theme.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Maps tv-material's theme types and calls onto androidx.compose.material3, so one MaterialTheme
 * serves both. Here darkColorScheme accepts only twelve colours and leaves the rest at material3's
 * dark defaults, unlike tv-material, which accepts the full set.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

typealias ColorScheme = androidx.compose.material3.ColorScheme
typealias Typography = androidx.compose.material3.Typography

val LocalContentColor = androidx.compose.material3.LocalContentColor

private val Dark = androidx.compose.material3.darkColorScheme()

fun darkColorScheme(
    primary: Color = Dark.primary,
    onPrimary: Color = Dark.onPrimary,
    surface: Color = Dark.surface,
    onSurface: Color = Dark.onSurface,
    secondary: Color = Dark.secondary,
    onSecondary: Color = Dark.onSecondary,
    background: Color = Dark.background,
    onBackground: Color = Dark.onBackground,
    surfaceVariant: Color = Dark.surfaceVariant,
    onSurfaceVariant: Color = Dark.onSurfaceVariant,
    error: Color = Dark.error,
    onError: Color = Dark.onError,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary, onPrimary = onPrimary, surface = surface, onSurface = onSurface,
    secondary = secondary, onSecondary = onSecondary, background = background, onBackground = onBackground,
    surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant, error = error, onError = onError,
)

@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = MaterialTheme.colorScheme,
    typography: Typography = MaterialTheme.typography,
    content: @Composable () -> Unit,
) = androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.colorScheme
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}
