package com.ralsavia.feature.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType

// Helpers shared across the onboarding screens: labelled fields with a visible focus
// border, and focusable navigation rows. Colours and sizes come from the design system.

/**
 * A labelled, single-line text input with a visible focus border. Credentials can be [secret];
 * the IME moves focus on Next and fires [submit] on the last field.
 */
@Composable
internal fun LabelledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    placeholder: String = "",
    isLast: Boolean = false,
    submit: () -> Unit = {},
) {
    val colours = LocalGuideColors.current
    // Remembered so one source outlives recompositions; the field reports focus into it, and the
    // background and border read it back.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val focus = LocalFocusManager.current
    val shape = LotShape.card
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(LotSpace.xs)) {
        Text(
            text = label,
            style = LotType.label,
            color = LotSurface.textSecondary,
        )
        // A secret field always gets the Password keyboard, whatever keyboard is passed, and
        // its characters are drawn as bullets.
        val transformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None
        // Only the field marked isLast shows Done and calls submit; every other field shows Next,
        // which moves focus to the next focusable, so forms should set isLast on exactly one field.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            visualTransformation = transformation,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (secret) KeyboardType.Password else keyboard,
                imeAction = if (isLast) ImeAction.Done else ImeAction.Next,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(
                onNext = { focus.moveFocus(FocusDirection.Next) },
                onDone = { submit() },
            ),
            textStyle = LotType.headline.copy(color = LotSurface.textPrimary, fontWeight = FontWeight.Normal),
            cursorBrush = SolidColor(colours.nowLine),
            interactionSource = interaction,
            decorationBox = { innerTextField ->
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    // The placeholder is drawn before innerTextField so the caret draws over it; it
                    // shows only while value is empty, and an empty placeholder draws nothing.
                    Text(placeholder, style = LotType.headline, color = LotSurface.textTertiary)
                }
                innerTextField()
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .background(if (focused) LotSurface.raised else Color.White.copy(alpha = 0.06f), shape)
                .border(
                    if (focused) LotFocus.borderWidth else 0.dp,
                    if (focused) LotFocus.border else Color.Transparent,
                    shape,
                )
                .padding(horizontal = LotSpace.l, vertical = LotSpace.m),
        )
    }
}

/**
 * A focusable navigation/selection row. Shows a label, an optional trailing meta string, and,
 * when [emphasised], draws its content in the focus border colour.
 */
@Composable
internal fun BrowserRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    emphasised: Boolean = false,
) {
    val colours = LocalGuideColors.current
    // The Surface handles focus itself: unfocused rows have no border, and focused rows grow to
    // 1.03x with a focus-coloured border and white content.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(LotShape.card),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.06f),
            contentColor = if (emphasised) LotFocus.border else LotSurface.textPrimary,
            focusedContainerColor = colours.focusedCell,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(
                border = BorderStroke(LotFocus.borderWidth, LotFocus.border),
                shape = LotShape.card,
            ),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = LotSpace.l, vertical = LotSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all width left after the trailing text, so a long label
            // is cut with an ellipsis on one line instead of pushing the trailing text out of the
            // row.
            Text(
                text = label,
                style = LotType.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // A null trailing draws nothing; an empty string still adds an empty Text.
            if (trailing != null) {
                Text(text = trailing, style = LotType.body, color = LotSurface.textSecondary)
            }
        }
    }
}
