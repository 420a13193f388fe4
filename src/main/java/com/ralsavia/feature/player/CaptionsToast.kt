/*
 * Shows a timed caption-state toast: each new event sets the local shown flag to true, waits, then
 * clears it, and the panel fades in and out with that flag.
 */
package com.ralsavia.feature.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.GlassPanel
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import kotlinx.coroutines.delay

/**
 * Brief "Captions on" / "Captions off" confirmation — shows for [visibleMs] (1.8 s by default) then
 * fades out.
 */
@Composable
fun CaptionsToast(
    event: CaptionsToastEvent?,
    modifier: Modifier = Modifier,
    visibleMs: Long = 1800,
) {
    var shown by remember { mutableStateOf(false) }
    // The effect is keyed on event, so a new, unequal event cancels any pending delay and restarts
    // the timer from zero.
    LaunchedEffect(event) {
        // A null event leaves shown untouched; the visibility check below hides the panel anyway.
        if (event == null) return@LaunchedEffect
        shown = true
        delay(visibleMs)
        shown = false
    }
    Box(
        modifier = modifier.fillMaxSize().padding(top = LotSpace.xxxl),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Both conditions are needed: shown handles the timeout, and event != null hides the panel
        // at once if the event is cleared mid-delay.
        AnimatedVisibility(visible = shown && event != null, enter = fadeIn(), exit = fadeOut()) {
            // A polite live region lets screen readers announce the text without interrupting
            // current speech.
            GlassPanel(modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, padding = LotSpace.l) {
                Text(if (event?.on == true) "Captions on" else "Captions off", color = LotSurface.textPrimary, style = LotType.headline)
            }
        }
    }
}
