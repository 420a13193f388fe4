/*
 * A numeric PIN keypad for a TV interface in Compose. PinPad keeps the typed digits as local state
 * and draws one progress hole per allowed digit from that state. It lays out a 3x4 grid of PadKey
 * surfaces whose click lambdas change that same state. When the last hole fills, the string is
 * captured, the state is cleared and onDone receives it. PadKey wraps a clickable, focusable
 * Surface with a fixed size and the design system's focus styling. The BACK and CLEAR constants
 * are both the glyphs shown on the keys and the values the click handler matches on.
 */
package com.ralsavia.feature.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.GlassPanel
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType

/**
 * On-screen numeric keypad. Pressing digits fills the progress holes left to right; on the
 * last hole the assembled PIN is handed to [onDone] and the pad resets. The special keys
 * carry spoken labels ("Clear", "Delete last digit").
 *
 * On compose it requests focus onto the middle key, best effort.
 */
@Composable
fun PinPad(
    onDone: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Enter PIN",
) {
    // digits is the single source of truth: the holes, the semantics text and every click branch
    // read it, and each assignment triggers recomposition.
    var digits by remember { mutableStateOf("") }
    // The length drives three things together: how many holes are drawn, the cap on appended
    // digits and the completion check.
    val length = 4
    // It is remembered so that the requester attached to key "5" is the same one the effect asks
    // to focus.
    val middle = remember { FocusRequester() }
    // D-pad default anchor; the request may fail before the key has laid out.
    LaunchedEffect(Unit) { runCatching { middle.requestFocus() } }

    GlassPanel(modifier, LotSpace.xxl) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) {
            Text(
                title,
                color = LotSurface.textPrimary,
                style = LotType.headline,
                textAlign = TextAlign.Center,
            )

            // Progress holes — filled = digit entered, hollow = remaining.
            Row(
                modifier = Modifier
                    .padding(vertical = LotSpace.s)
                    .semantics { contentDescription = "${digits.length} of $length digits entered" },
                horizontalArrangement = Arrangement.spacedBy(LotSpace.l),
                verticalAlignment = Alignment.Top,
            ) {
                // Example: with digits = "12", indices 0 and 1 draw filled and indices 2 and 3
                // draw hollow.
                repeat(length) { index ->
                    val filled = index < digits.length
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .background(
                                if (filled) LotFocus.border else Color.Transparent,
                                LotShape.pill,
                            )
                            .border(
                                2.dp,
                                if (filled) LotFocus.border else LotSurface.textTertiary,
                                LotShape.pill,
                            ),
                    )
                }
            }

            // Each key string is both the glyph shown on the key and the value that the click
            // handler below matches on.
            val rows = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf(CLEAR, "0", BACK),
            )
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (key in row) {
                        // label is used only as the accessibility description, while the key shows
                        // the raw glyph, so BACK displays the arrow but is spoken as "Delete last
                        // digit".
                        val label = when (key) {
                            CLEAR -> "Clear"
                            BACK -> "Delete last digit"
                            else -> key
                        }
                        PadKey(
                            label = key,
                            contentDescription = label,
                            modifier = if (key == "5") Modifier.focusRequester(middle) else Modifier,
                        ) {
                            when (key) {
                                CLEAR -> digits = ""
                                // dropLast on an empty string returns an empty string, so BACK
                                // with nothing entered leaves the state unchanged.
                                BACK -> digits = digits.dropLast(1)
                                else -> if (digits.length < length) {
                                    // The length guard keeps digits at or below length characters.
                                    digits += key
                                    if (digits.length == length) {
                                        // The PIN is captured before the reset, so onDone gets the
                                        // full string, for example "1234", while the pad is
                                        // already empty whatever onDone does next.
                                        val entered = digits
                                        digits = ""
                                        onDone(entered)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PadKey(
    label: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The focused key colour comes from the current guide colours composition local.
    val guide = LocalGuideColors.current
    // Unfocused keys have no border; a focused key gets the LotFocus stroke, the guide's focused
    // fill and a 1.03 scale.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(LotShape.card),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.08f),
            contentColor = LotSurface.textPrimary,
            focusedContainerColor = guide.focusedCell,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(
                BorderStroke(LotFocus.borderWidth, LotFocus.border),
                shape = LotShape.card,
            ),
        ),
        modifier = modifier
            .size(width = 88.dp, height = 72.dp)
            .semantics { this.contentDescription = contentDescription },
    ) {
        // The inner Box repeats the key size, so the label is centred within the full 88x72 area.
        Box(
            modifier = Modifier.size(width = 88.dp, height = 72.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(label, style = LotType.title)
        }
    }
}

/**
 * Both the label mapping and the click handler match these values by equality, so a new glyph here
 * carries through to both.
 */
private const val BACK = "←"
private const val CLEAR = "×"
