/*
 * Draws a centred welcome column over a radial glow, with a stack of equal-width buttons whose
 * clicks go straight to the caller's lambdas. One remembered focus requester ties the primary
 * button to a launched effect, which moves focus onto that button once the screen first appears.
 */
package com.ralsavia.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType

/**
 * First-launch empty state:
 *  - "Add playlist" (primary) — takes the initial focus.
 *  - "Set up from your phone" — only shown when [onPhoneSetup] is given.
 *  - "Look around with sample channels".
 * Pure Compose, no ViewModel.
 */
@Composable
fun FirstRunScreen(
    onAddPlaylist: () -> Unit,
    onSample: () -> Unit,
    modifier: Modifier = Modifier,
    onPhoneSetup: (() -> Unit)? = null,
) {
    // Remembered, so the same requester survives recomposition and stays attached to the primary
    // button's modifier.
    val primaryFocus = remember { FocusRequester() }
    Box(
        modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(LotFocus.glow.copy(alpha = 0.35f), Color.Transparent), radius = 900f)),
    ) {
        Column(
            Modifier.fillMaxSize().padding(LotSpace.safe),
            verticalArrangement = Arrangement.spacedBy(LotSpace.m, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("RalsaVia", color = LotFocus.border, style = LotType.headline)
            Text("Welcome", color = LotSurface.textPrimary, style = LotType.display)
            Text(
                "Add your playlist to get a TV Guide for your channels.",
                color = LotSurface.textSecondary,
                textAlign = TextAlign.Center,
                style = LotType.body,
            )
            // The nested column adds an extra xl gap above the buttons only.
            Column(
                Modifier.padding(top = LotSpace.xl),
                verticalArrangement = Arrangement.spacedBy(LotSpace.m),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LotButton(
                    "Add playlist",
                    onAddPlaylist,
                    modifier = Modifier.width(420.dp).focusRequester(primaryFocus),
                    primary = true,
                )
                // When no phone-setup callback is passed, this button is left out entirely, and
                // the sample button follows directly.
                onPhoneSetup?.let {
                    LotButton("Set up from your phone", it, modifier = Modifier.width(420.dp))
                }
                LotButton("Look around with sample channels", onSample, modifier = Modifier.width(420.dp))
            }
        }
    }
    // Keyed on Unit, so it runs once per entry into composition rather than on every
    // recomposition; runCatching keeps a failed focus request from crashing the screen.
    LaunchedEffect(Unit) { runCatching { primaryFocus.requestFocus() } }
}
