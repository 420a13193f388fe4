/*
 * Builds the focusable dialogs, rows and text field used on a TV-style screen, all drawn with the
 * shared Lot design tokens. MenuDialog and TextPromptDialog both put their content inside
 * DialogCard; MenuDialog fills it with ListRow items, which draw on the FocusRow surface, and
 * TextPromptDialog fills it with a LabelledField. Initial focus is never requested during
 * composition: a LaunchedEffect calls requestWhenReady, which keeps retrying until the target
 * FocusRequester is attached. Both dialogs call onDismiss before they act on the user's choice or
 * text, so the caller's dismissal always runs before the result callback.
 */
package com.ralsavia.feature.channels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.GlassDialog
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType

/**
 * Requests focus, retrying once per frame (up to 12 tries) while the
 * request throws because the target isn't attached yet.
 */
internal suspend fun requestWhenReady(focusRequester: FocusRequester) {
    // A FocusRequester that is never attached throws on every try, so after the twelfth failed
    // frame the function simply returns with focus left wherever it was.
    repeat(12) {
        // Success here only means requestFocus did not throw; runCatching swallows the exception
        // from a not-yet-attached requester so the loop can try again.
        if (runCatching { focusRequester.requestFocus() }.isSuccess) return
        // Suspends until the next frame, giving composition and layout one more pass to attach the
        // requester before the next attempt.
        withFrameNanos { }
    }
}

/** Glass card dialog, 600dp wide, shared by the dialogs in this file. */
@Composable
internal fun DialogCard(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Turning off the platform default width lets GlassDialog's own 600dp width decide the card
    // width.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        GlassDialog(title = title, width = 600.dp, content = content)
    }
}

/** The shared focusable-row surface: faint at rest, raised, scaled up,
 *  outlined and glowing when focused. */
@Composable
internal fun FocusRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    description: String? = null,
    content: @Composable () -> Unit,
) {
    val rowShape = LotShape.card
    // Every row fills the width and is at least 60dp tall, so short rows still give a large focus
    // target.
    var base = modifier.fillMaxWidth().heightIn(min = 60.dp)
    // Only sets a spoken description when one is given; with mergeDescendants = false the child
    // texts keep their own semantics.
    if (description != null) {
        base = base.semantics(mergeDescendants = false) { contentDescription = description }
    }
    // At rest a selected row is a slightly brighter white wash (alpha 0.12 against 0.05); when
    // focused, the raised surface colour replaces both, so selection is shown by tint only while
    // unfocused.
    val rowColors = ClickableSurfaceDefaults.colors(
        containerColor = Color.White.copy(alpha = if (selected) 0.12f else 0.05f),
        contentColor = LotSurface.textPrimary,
        focusedContainerColor = LotSurface.raised,
        focusedContentColor = Color.White,
    )
    // A 3% enlargement on focus; for example, a 60dp row grows to about 61.8dp.
    val rowScale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f)
    // The outline exists only in the focused state and uses the same card shape as the surface, so
    // it follows the rounded corners.
    val rowBorder = ClickableSurfaceDefaults.border(
        focusedBorder = Border(
            BorderStroke(LotFocus.borderWidth, LotFocus.border),
            shape = rowShape,
        ),
    )
    val rowGlow = ClickableSurfaceDefaults.glow(
        focusedGlow = Glow(LotFocus.glow, LotFocus.glowElevation),
    )
    // The TV Surface handles the click and the switch between rest and focus looks; this function
    // only supplies the values for each state.
    Surface(
        onClick = onClick,
        modifier = base,
        shape = ClickableSurfaceDefaults.shape(shape = rowShape),
        colors = rowColors,
        scale = rowScale,
        border = rowBorder,
        glow = rowGlow,
    ) { content() }
}

/** A standard focusable list row: title + optional low-emphasis subtitle
 *  + optional trailing marker. */
@Composable
internal fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    marker: String? = null,
    selected: Boolean = false,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    val colors = LocalGuideColors.current
    // Attaching a requester lets a caller such as MenuDialog move focus to this particular row.
    val rowModifier = if (focusRequester != null) {
        modifier.focusRequester(focusRequester)
    } else {
        modifier
    }
    // listOfNotNull drops the missing parts before joining; for example, title "News" with no
    // subtitle and marker "old" becomes "News. old".
    val description = listOfNotNull(title, subtitle, marker).joinToString(". ")
    FocusRow(
        onClick = onClick,
        modifier = rowModifier,
        selected = selected,
        description = description,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = LotSpace.l, vertical = LotSpace.s),
            horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text column all the width the marker leaves, so long titles are
            // cut with an ellipsis and the marker stays at the end.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = if (selected) LotType.bodyStrong else LotType.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    Text(
                        subtitle,
                        style = LotType.label,
                        color = LotSurface.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (marker != null) {
                // The marker uses the guide palette's stale colour rather than a surface text
                // colour.
                Text(marker, color = colors.stale, style = LotType.label)
            }
        }
    }
}

/** A menu shown as a list of focusable rows in the dialog card; picking a
 *  row dismisses the dialog, then runs the choice. */
@Composable
internal fun MenuDialog(
    title: String,
    choices: List<MenuItem>,
    onDismiss: () -> Unit,
) {
    // Remembered so the same requester survives recomposition; it is attached only to the row at
    // index 0.
    val first = remember { FocusRequester() }
    // Focus the first row once its focusRequester is attached.
    LaunchedEffect(Unit) { requestWhenReady(first) }
    DialogCard(title, onDismiss) {
        // Long lists scroll within a capped height; focusRestorer returns
        // focus to the last focused row.
        LazyColumn(
            modifier = Modifier.heightIn(max = 340.dp).focusRestorer(),
            contentPadding = PaddingValues(LotSpace.xs),
            verticalArrangement = Arrangement.spacedBy(LotSpace.s),
        ) {
            // Each click handler reads choices[index] when the click happens, after onDismiss has
            // already run.
            items(choices.size) { index ->
                ListRow(
                    title = choices[index].label,
                    focusRequester = if (index == 0) first else null,
                    onClick = {
                        onDismiss()
                        choices[index].onClick()
                    },
                )
            }
        }
        // Cancel only dismisses and runs none of the choices.
        LotButton("Cancel", onClick = onDismiss)
    }
}

/** Free-text entry dialog. Opens with the field focused; confirming
 *  passes the trimmed text. */
@Composable
internal fun TextPromptDialog(
    title: String,
    hint: String,
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The text state is seeded from initial once; later changes to initial do not reset what the
    // user has typed.
    var value by remember { mutableStateOf(initial) }
    // Keyboard "Done" and the confirm button do the same thing.
    val confirmNow = {
        onDismiss()
        onConfirm(value.trim())
    }
    // confirmNow trims before confirming; for example, "  Movies " is passed on as "Movies".
    DialogCard(title, onDismiss) {
        // With ImeAction.Done routed to confirmNow, pressing Done on the keyboard submits the text
        // without focusing the confirm button.
        LabelledField(
            label = hint,
            value = value,
            onValueChange = { value = it },
            autoFocus = true,
            imeAction = ImeAction.Done,
            onImeAction = confirmNow,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m)) {
            // The confirm button is drawn as the primary action next to Cancel.
            LotButton(confirmLabel, onClick = confirmNow, primary = true)
            LotButton("Cancel", onClick = onDismiss)
        }
    }
}

/** Label + focusable single-line text field; the field is highlighted and
 *  outlined while focused. */
@Composable
internal fun LabelledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    masked: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    hint: String = "",
    autoFocus: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: (() -> Unit)? = null,
) {
    val colors = LocalGuideColors.current
    // The same interaction source is passed to BasicTextField, so isFocused follows the field's
    // real focus and drives its background and outline.
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()
    // The requester is always attached to the field but is only asked for focus when autoFocus is
    // true.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Focus the field once it is attached.
    if (autoFocus) {
        // Keyed on Unit, this runs once when the field enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { requestWhenReady(focusRequester) }
    }
    // Keyboard actions run [onImeAction] when given, otherwise move focus down.
    val advance = { onImeAction?.invoke() ?: focusManager.moveFocus(FocusDirection.Down); Unit }
    // Without onImeAction, a field's keyboard action moves focus down, so a stack of these fields
    // can be filled in order with Next.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(LotSpace.xs),
    ) {
        Text(label, style = LotType.label, color = LotSurface.textSecondary)
        // The text field is single-line, so the IME action key ends input instead of adding a
        // newline.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = LotType.body.copy(color = LotSurface.textPrimary),
            cursorBrush = SolidColor(colors.nowLine),
            visualTransformation = if (masked) {
                // Masking replaces the shown characters with dots; the value passed to
                // onValueChange is still the plain text.
                PasswordVisualTransformation()
            } else {
                // When masked is true, the keyboard type is forced to Password whatever
                // keyboardType the caller passed.
                VisualTransformation.None
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = if (masked) KeyboardType.Password else keyboardType,
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                imeAction = imeAction,
            ),
            keyboardActions = KeyboardActions(
                onDone = { advance() },
                onNext = { advance() },
                onSearch = { advance() },
            ),
            interactionSource = interaction,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .background(
                    if (isFocused) LotSurface.raised else Color.White.copy(alpha = 0.06f),
                    LotShape.card,
                )
                .then(
                    if (isFocused) Modifier.border(
                        LotFocus.borderWidth,
                        LotFocus.border,
                        LotShape.card,
                    ) else Modifier
                )
                .padding(horizontal = LotSpace.l, vertical = LotSpace.m),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint shows as a placeholder only while the field is empty and a hint was
                    // given.
                    if (value.isEmpty() && hint.isNotEmpty()) {
                        Text(hint, style = LotType.body, color = LotSurface.textTertiary)
                    }
                    // The real text and cursor are drawn after the hint, so they appear on top of
                    // it.
                    inner()
                }
            },
        )
    }
}
