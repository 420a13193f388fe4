/*
 * Draws the playback transport strip, turning remote key presses into seek, pause and
 * return-to-live calls. The displayed position comes from positionMs, except for a short window
 * after a seek, when the locally requested target is shown instead. That same displayed position
 * is the base for the next seek, so repeated presses build on each other. On-demand content gets a
 * progress bar with elapsed and remaining clocks. Live content gets a text line saying how far
 * behind the live edge it is.
 */
package com.ralsavia.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.SeekSteps

/**
 * Transport strip for playback: the live badge or catch-up label, a seek bar with elapsed/remaining
 * time, paused state, and "back to live".
 *
 * Seeking is done with the remote keys handled below; a held key is passed on to [SeekSteps.target].
 */
@Composable
fun TransportOverlay(
    positionMs: Long,
    durationMs: Long,
    isLive: Boolean,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    paused: Boolean = false,
    /** How far behind live the stream is running; up to one second counts as the live edge. */
    behindLiveMs: Long = 0L,
    /** Toggle pause/resume; `null` leaves the play/pause keys unhandled. */
    onTogglePause: (() -> Unit)? = null,
    /** Jump back to the live edge; `null` hides the return-to-live hint and leaves Down unhandled. */
    onGoLive: (() -> Unit)? = null,
) {
    val colors = LocalGuideColors.current
    // The strip handles D-pad seeks, so it takes focus when it enters composition.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once per entry into composition and not again on each
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // For 1.5 s after a seek, show the requested position instead of the reported one.
    var requested by remember { mutableLongStateOf(-1L) }
    var requestedAt by remember { mutableLongStateOf(0L) }
    // Time is read during composition and nothing here schedules a recomposition at 1.5 s, so the
    // switch back to positionMs happens only at the next recomposition, such as one caused by a
    // new positionMs.
    val now = System.currentTimeMillis()
    // Example: a seek to 60_000 at time t while the player still reports 30_000 shows 60_000 until
    // t+1_499; from t+1_500 on, positionMs is shown again.
    val shown = if (requested >= 0 && now - requestedAt < 1_500L) requested else positionMs
    // Example: shown 30_000 of 120_000 gives 0.25. A position past the end clamps to 1. An unknown
    // or zero duration gives 0.
    val fraction =
        if (durationMs > 0) (shown.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, LotSurface.background.copy(alpha = 0.9f)),
                ),
            )
            .padding(top = 72.dp)
            .padding(LotSpace.safe)
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // The first press of a key has repeatCount 0; only auto-repeats from a held key
                // count as held.
                val held = event.nativeKeyEvent.repeatCount > 0
                when (event.key) {
                    Key.DirectionLeft, Key.MediaRewind, Key.DirectionRight,
                    Key.MediaFastForward,
                    -> {
                        val forward = event.key == Key.DirectionRight || event.key == Key.MediaFastForward
                        // Seeks start from shown rather than positionMs, so a second press inside
                        // the 1.5 s window steps on from the previous target. Live streams pass 0
                        // as the duration.
                        val target = SeekSteps.target(shown, if (isLive) 0L else durationMs, forward, held)
                        // Recording the target before calling onSeek makes the next composition
                        // show it at once, without waiting for the player to report the new
                        // position.
                        requested = target
                        requestedAt = System.currentTimeMillis()
                        onSeek(target)
                        // Consuming the arrow keys stops them from also moving focus out of the
                        // strip.
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                        onTogglePause?.invoke()
                        // The key is consumed only when a handler exists; otherwise it goes on to
                        // other handlers.
                        onTogglePause != null
                    }
                    // Down returns to the live edge when that is available.
                    Key.DirectionDown -> {
                        onGoLive?.invoke()
                        onGoLive != null
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.spacedBy(LotSpace.s),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (title != null) {
                // A weight with fill = false lets the title take only the width it needs while
                // still shrinking, with an ellipsis, so the badges after it stay visible.
                Text(
                    text = title,
                    color = LotSurface.textPrimary,
                    style = LotType.headline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
            // The 1_000 ms limit matches the checks below. For example, 800 ms behind shows the
            // live badge, while 5_000 ms behind shows "Pause live".
            if (isLive && behindLiveMs <= 1_000L) {
                LiveBadge()
            } else if (isLive) {
                Text("Pause live", style = LotType.label, color = colors.catchUp)
            } else {
                Text("Catch-up", style = LotType.label, color = colors.catchUp)
            }
            if (paused) {
                Text(
                    text = "Paused",
                    style = LotType.label,
                    color = LotSurface.textPrimary,
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.12f), LotShape.pill)
                        .padding(horizontal = LotSpace.m, vertical = LotSpace.xs),
                )
            }
        }
        // Live streams get a behind-live text instead of a progress bar, since the bar and clocks
        // depend on a known duration.
        if (isLive) {
            Text(
                text = if (behindLiveMs > 1_000L) {
                    "-${SeekSteps.clock(behindLiveMs)} behind live"
                } else {
                    "At the live edge"
                },
                style = LotType.label,
                color = LotSurface.textPrimary,
            )
            // The hint appears only when the Down key would actually do something and the stream
            // is past the live-edge limit.
            if (onGoLive != null && behindLiveMs > 1_000L) {
                Text("Press Down to return to live", style = LotType.label, color = LotSurface.textSecondary)
            }
        } else {
            LotProgress(fraction = fraction, scrubber = true)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(SeekSteps.clock(shown), style = LotType.label, color = LotSurface.textPrimary)
                // Example: 120_000 minus 30_000 shows 90_000 remaining. A shown value past the end
                // clamps to zero, and an unknown duration leaves the text empty.
                Text(
                    text = if (durationMs > 0) "-${SeekSteps.clock((durationMs - shown).coerceAtLeast(0L))}" else "",
                    style = LotType.label,
                    color = LotSurface.textSecondary,
                )
            }
        }
    }
}
