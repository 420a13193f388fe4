/*
 * Builds themed TV Compose pieces on top of the androidx.tv.material3 Button and the Lot and
 * Purple theme tokens. LotButton passes its text to LotButtonBase, which sets up the focus scale,
 * glow, border, colors and padding. GlassDialog places a GlassPanel over a full-screen scrim.
 * EmptyState uses a primary LotButton for its action and moves focus to that button once the
 * action is shown. The only state kept is the remembered FocusRequester in EmptyState.
 */
package com.ralsavia.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Glow
import androidx.tv.material3.Text

/** A focusable pill button with text, using the scale and glow focus of [LotButtonBase]. */
@Composable
fun LotButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
) {
    LotButtonBase(onClick = onClick, modifier = modifier, primary = primary, enabled = enabled) {
        Text(text, style = LotType.label)
    }
}

/**
 * Themed pill button for any content (icons, text). Focus scales it up and shows a glow and a
 * border taken from [LotFocus].
 */
@Composable
fun LotButtonBase(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // A border shows only when focused, because the unfocused border is Border.None. The primary
    // flag changes both the resting and focused container colors, while the pressed colors are the
    // same either way.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        scale = ButtonDefaults.scale(focusedScale = LotFocus.ButtonScale),
        glow =
            ButtonDefaults.glow(
                focusedGlow =
                    Glow(
                        elevationColor = LotFocus.glow,
                        elevation = LotFocus.glowElevation,
                    )
            ),
        shape = ButtonDefaults.shape(shape = LotShape.pill),
        colors =
            ButtonDefaults.colors(
                containerColor = if (primary) Purple.primary else Color.White.copy(alpha = 0.08f),
                contentColor = Purple.textPrimary,
                focusedContainerColor = if (primary) Color(0xFF8B5CF6) else Purple.focused,
                focusedContentColor = Color.White,
                pressedContainerColor = Purple.primary,
                pressedContentColor = Color.White,
            ),
        border =
            ButtonDefaults.border(
                border = Border.None,
                focusedBorder =
                    Border(
                        BorderStroke(LotFocus.borderWidth, LotFocus.border),
                        shape = LotShape.pill,
                    )
            ),
        contentPadding = PaddingValues(horizontal = LotSpace.xl, vertical = LotSpace.m),
        content = content,
    )
}

/** A glass panel: padded, spaced column content on a glass background. */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    padding: Dp = LotSpace.xl,
    contentSpacing: Dp = LotSpace.m,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background comes before the padding, so the glass shape covers the padding too. With the
    // order reversed, the glass would sit only behind the content.
    Column(
        modifier =
            modifier
                .background(LotSurface.glass, LotShape.panel)
                .padding(padding),
        verticalArrangement = Arrangement.spacedBy(contentSpacing),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** A centered glass panel with a title and optional body over a full-screen scrim. */
@Composable
fun GlassDialog(
    title: String,
    modifier: Modifier = Modifier,
    body: String? = null,
    width: Dp = 520.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier goes to the panel, not to this Box, so the scrim always fills the
    // screen and centers the panel. The width is applied after the caller's modifier.
    Box(
        modifier = Modifier.fillMaxSize().background(LotSurface.scrim),
        contentAlignment = Alignment.Center,
    ) {
        GlassPanel(modifier = modifier.width(width), padding = LotSpace.xxl) {
            Text(title, color = LotSurface.textPrimary, style = LotType.headline)
            // A null body emits no Text, so no empty slot takes up spacing.
            body?.let {
                Text(it, color = LotSurface.textSecondary, style = LotType.body)
            }
            // Content gets its own column with its own spacing. Its top padding of LotSpace.s adds
            // to the panel's contentSpacing gap, setting actions further apart from the text
            // above.
            Column(
                modifier = Modifier.padding(top = LotSpace.s),
                verticalArrangement = Arrangement.spacedBy(LotSpace.m),
                content = content,
            )
        }
    }
}

/** Centered empty state with a title, a body and an optional focused action button. */
@Composable
fun EmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Using spacedBy with CenterVertically keeps the gaps at LotSpace.m and centers the whole
    // group vertically.
    Column(
        modifier = modifier.fillMaxSize().padding(LotSpace.safe),
        verticalArrangement = Arrangement.spacedBy(LotSpace.m, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = LotSurface.textPrimary, textAlign = TextAlign.Center, style = LotType.headline)
        // The fixed 560.dp width makes long bodies wrap into a centered block instead of spanning
        // the screen.
        Text(
            body,
            modifier = Modifier.width(560.dp),
            color = LotSurface.textSecondary,
            textAlign = TextAlign.Center,
            style = LotType.body,
        )
        // Both the label and the callback must be non-null. If either is null, no button is shown
        // and no focus request runs.
        if (actionLabel != null && onAction != null) {
            // Request focus for the action, retrying on later frames (up to 12 tries) while the
            // request throws.
            val actionFocus = remember { FocusRequester() }
            // With Unit as the key, this runs once each time this branch enters composition, not
            // on every recomposition.
            LaunchedEffect(Unit) {
                repeat(12) {
                    // runCatching turns a thrown exception into another try, and a success ends
                    // the effect. For example, two failures and then a success gives focus after
                    // waiting two frames.
                    if (runCatching { actionFocus.requestFocus() }.isSuccess) return@LaunchedEffect
                    // This waits one frame before the next try, giving the button time to be laid
                    // out with its requester attached. After 12 failed tries the effect ends
                    // quietly, leaving focus where it was.
                    withFrameNanos { }
                }
            }
            // The focusRequester modifier ties actionFocus to this button, which is the target the
            // effect above requests.
            LotButton(
                text = actionLabel,
                onClick = onAction,
                modifier = Modifier.padding(top = LotSpace.l).focusRequester(actionFocus),
                primary = true,
            )
        }
    }
}
