// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry serves:
// the clickable Surface and Button with their defaults, built on androidx.compose.foundation. Focus and
// press change the container and content colours, scale, border and glow to what the caller set.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Renders a Box whose shape, colours, scale, border and glow each come from a SurfaceStates picked
 * from the interaction source's focus and press state. Button is that Surface with a padded Row
 * inside. Unlike tv-material, this Border has no inset, and Surface takes no onLongClick or
 * tonalElevation.
 */
class Border(val border: BorderStroke, val shape: Shape = RectangleShape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

class Glow(val elevationColor: Color, val elevation: Dp) {
    companion object {
        val None = Glow(Color.Transparent, 0.dp)
    }
}

/** One value per state: resting, focused, pressed, and disabled (when not focused). */
class SurfaceStates<T>(val rest: T, val focused: T, val pressed: T, val disabled: T = rest) {
    fun pick(enabled: Boolean, focused: Boolean, pressed: Boolean): T = when {
        pressed -> this.pressed
        focused -> this.focused
        !enabled -> disabled
        else -> rest
    }
}

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = SurfaceStates(shape, shape, shape)

    /**
     * A disabled surface always keeps the resting content colour here, whereas tv-material's
     * colors also takes a disabledContentColor.
     */
    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor,
    ) = SurfaceStates(containerColor to contentColor, focusedContainerColor to focusedContentColor,
        pressedContainerColor to pressedContentColor, disabledContainerColor to contentColor)

    fun scale(focusedScale: Float = 1.1f) = SurfaceStates(1f, focusedScale, focusedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = border) =
        SurfaceStates(border, focusedBorder, focusedBorder)

    fun glow(glow: Glow = Glow.None, focusedGlow: Glow = glow) = SurfaceStates(glow, focusedGlow, focusedGlow)
}

/** A Button takes the same kinds of values as a clickable Surface. */
val ButtonDefaults = ClickableSurfaceDefaults

/** A focusable surface; when not [enabled] it still takes focus but ignores clicks. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: SurfaceStates<Shape> = ClickableSurfaceDefaults.shape(),
    colors: SurfaceStates<Pair<Color, Color>> = ClickableSurfaceDefaults.colors(),
    scale: SurfaceStates<Float> = ClickableSurfaceDefaults.scale(),
    border: SurfaceStates<Border> = ClickableSurfaceDefaults.border(),
    glow: SurfaceStates<Glow> = ClickableSurfaceDefaults.glow(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val s = shape.pick(enabled, focused, pressed)
    val (container, contentColor) = colors.pick(enabled, focused, pressed)
    val b = border.pick(enabled, focused, pressed)
    val g = glow.pick(enabled, focused, pressed)
    Box(
        modifier
            .scale(scale.pick(enabled, focused, pressed))
            .then(if (g.elevation > 0.dp) Modifier.shadow(g.elevation, s, false, g.elevationColor, g.elevationColor) else Modifier)
            .border(b.border, b.shape)
            .background(container, s)
            .clip(s)
            .then(
                if (enabled) Modifier.clickable(source, null, role = Role.Button, onClick = onClick)
                else Modifier.focusable(interactionSource = source)
            ),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}

/**
 * ButtonDefaults is the same object as ClickableSurfaceDefaults here, so a Button's colours
 * default to surface colours. In tv-material, ButtonDefaults is a separate object with its own
 * defaults.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: SurfaceStates<Float> = ButtonDefaults.scale(),
    glow: SurfaceStates<Glow> = ButtonDefaults.glow(),
    shape: SurfaceStates<Shape> = ButtonDefaults.shape(RoundedCornerShape(percent = 50)),
    colors: SurfaceStates<Pair<Color, Color>> = ButtonDefaults.colors(),
    border: SurfaceStates<Border> = ButtonDefaults.border(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) = Surface(onClick, modifier, enabled, shape, colors, scale, border, glow) {
    Row(Modifier.padding(contentPadding), verticalAlignment = Alignment.CenterVertically, content = content)
}
