/*
 * Lays out a TV pairing screen as a row: a QR image on the left and a text column on the right
 * with the address, the one-time code and a Cancel button. PhoneSetupScreen hands the QrMatrix to
 * the private QrCode renderer. QrCode draws each set module as a black square on a white panel,
 * inset by a quiet-zone border. The only state is a FocusRequester on the Cancel button, which an
 * effect asks for focus after the first composition. url and code are shown verbatim; nothing here
 * creates or checks them.
 */
package com.ralsavia.feature.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.pairing.QrMatrix

/**
 * Width, in modules, of the blank border around the matrix on each side; QrCode counts it twice
 * when sizing cells.
 */
private const val QUIET_ZONE = 4

/**
 * Composite "set up from your phone" pairing screen: a QR code to scan with the phone
 * plus the address + one-time code printed for manual entry.
 * The QR is drawn from the given [QrMatrix].
 */
@Composable
fun PhoneSetupScreen(
    qr: QrMatrix,
    url: String,
    code: String,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same requester survives recomposition; it is attached to the Cancel button
    // below and used by the effect at the end.
    val cancel = remember { FocusRequester() }
    Row(
        modifier = modifier
            .fillMaxSize()
            .padding(LotSpace.safe),
        horizontalArrangement = Arrangement.spacedBy(LotSpace.xxxl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QrCode(qr, modifier = Modifier.size(320.dp))
        Column(
            modifier = Modifier.width(480.dp),
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) {
            Text("Set up from your phone", color = LotSurface.textPrimary, style = LotType.title)
            Text(
                "Scan with your phone, type your login there, and it's sent straight to " +
                    "this TV over your home network.",
                color = LotSurface.textSecondary,
                style = LotType.body,
            )
            Text(
                "Or open this address on your phone",
                color = LotSurface.textSecondary,
                style = LotType.label,
                modifier = Modifier.padding(top = LotSpace.s),
            )
            Text(
                url,
                color = LotSurface.textPrimary,
                style = LotType.headline,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                "One-time code",
                color = LotSurface.textSecondary,
                style = LotType.label,
                modifier = Modifier.padding(top = LotSpace.s),
            )
            Text(
                code,
                color = LotSurface.textPrimary,
                style = LotType.display,
                fontFamily = FontFamily.Monospace,
            )
            LotButton(
                text = "Cancel",
                onClick = onCancel,
                modifier = Modifier
                    .padding(top = LotSpace.l)
                    .width(200.dp)
                    .focusRequester(cancel),
            )
        }
    }
    // Keyed on Unit so it runs once, when the screen enters composition, after the button has been
    // given the requester. runCatching swallows the exception requestFocus throws if the requester
    // is not yet attached to a node.
    LaunchedEffect(Unit) { runCatching { cancel.requestFocus() } }
}

/** Renders a [QrMatrix] with dark modules on a light, quiet-zoned background. */
@Composable
private fun QrCode(qr: QrMatrix, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(Color.White, LotShape.panel),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Cells span the matrix plus the quiet zone on both sides. For example, a 21-module
            // matrix gives 21 + 8 = 29 cells, or about 11dp per cell on a 320dp canvas.
            val total = qr.size + 2 * QUIET_ZONE
            // Using the shorter side keeps cells square on a non-square canvas; the longer side is
            // left with extra white.
            val cell = size.minDimension / total
            for (y in 0 until qr.size) {
                for (x in 0 until qr.size) {
                    // x is the column and y the row; true marks a dark module.
                    if (qr[x, y]) {
                        // Modules shift right and down by QUIET_ZONE cells so the top and left
                        // border stays white; the grid ends QUIET_ZONE cells short of the right
                        // and bottom edges.
                        drawRect(
                            color = Color.Black,
                            topLeft = Offset((x + QUIET_ZONE) * cell, (y + QUIET_ZONE) * cell),
                            // Slightly oversized so adjacent modules overlap.
                            size = Size(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
        }
    }
}
