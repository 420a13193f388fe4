/*
 * Formatting helpers and a shared focusable pill for the DVR screens. formatWhen and formatLength
 * turn instants into display text, with formatWhen using the file-level day formatter. TextPill
 * draws a clickable pill, and requestWhenReady retries a focus request frame by frame so callers
 * can move focus as soon as a target can take it.
 */
package com.ralsavia.feature.dvr

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple
import com.ralsavia.core.model.TimeLabels
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Built once with the default locale captured when this file's top-level properties initialise;
 * DateTimeFormatter is immutable, so sharing it is fine.
 */
private val dayFormat = DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault())

/** Day and clock time, joined by a middle dot. */
internal fun formatWhen(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    "${dayFormat.format(at.atZone(zone))} · ${TimeLabels.clock(at, zone)}"

/** Length between [start] and [end] in hours and minutes — "2 h", "45 min", "1 h 30 min". */
internal fun formatLength(start: Instant, end: Instant): String {
    // An end before start clamps to zero and yields "0 min" rather than a negative length.
    val minutes = Duration.between(start, end).toMinutes().coerceAtLeast(0)
    val hours = minutes / 60
    val rest = minutes % 60
    // Examples: 45 minutes gives hours 0 and "45 min", 120 gives "2 h", and 90 gives hours 1, rest
    // 30 and "1 h 30 min".
    return when {
        hours == 0L -> "$rest min"
        rest == 0L -> "$hours h"
        else -> "$hours h $rest min"
    }
}

/** Compact text pill — lightly tinted when selected, purple when focused. */
@Composable
internal fun TextPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focused colours override both selected and unselected ones, so the selected tint only shows
    // while the pill lacks focus.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(LotShape.pill),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color.White.copy(alpha = 0.10f) else Color.Transparent,
            contentColor = if (selected) LotSurface.textPrimary else LotSurface.textSecondary,
            focusedContainerColor = Purple.focused,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(LotFocus.glow, LotFocus.glowElevation)),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(LotFocus.borderWidth, LotFocus.border),
                shape = LotShape.pill,
            ),
        ),
    ) {
        Text(
            text = label,
            style = LotType.bodyStrong,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
    }
}

/**
 * Requests focus, retrying once per frame (up to 12 times) while the
 * request throws, e.g. before the focusable is attached.
 */
internal suspend fun requestWhenReady(focusRequester: FocusRequester) {
    // After 12 failed attempts the function returns without focus and without signalling failure.
    repeat(12) {
        @Suppress("TooGenericExceptionCaught")
        val granted = runCatching { focusRequester.requestFocus() }.isSuccess
        if (granted) return
        // Waits one frame so composition can attach the target before the next try.
        androidx.compose.runtime.withFrameNanos { }
    }
}
