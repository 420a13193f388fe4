package com.ralsavia.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple
import com.ralsavia.core.model.TimeLabels
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

// Draws the half-hour clock labels and the "Now" marker along a horizontally scrolling timeline.
@Composable
private fun TimeRuler(
    window: GuideWindow,
    now: Instant,
    zone: ZoneId,
    scroll: ScrollState,
    nowX: Dp,
    showNow: Boolean,
) {
    val colors = LocalGuideColors.current
    val total = DpPerMinute * window.minutes
    Box(
        Modifier
            .fillMaxSize()
            .horizontalScroll(scroll),
    ) {
        Box(
            Modifier
                .width(total)
                .fillMaxHeight(),
        ) {
            var t = window.start
            while (t.isBefore(window.end)) {
                // Counts whole minutes from window.start, so 90 minutes in gives DpPerMinute * 90.
                val x = DpPerMinute * Duration.between(window.start, t).toMinutes().toFloat()
                // Suppress a clock label that would sit on top of the "Now" marker.
                val nearNow = showNow && x in (nowX - 84.dp)..(nowX + 28.dp)
                // Labels extend rightward from x, so the near-Now band reaches further left (84dp)
                // than right (28dp). Labels starting within 64dp of the end are dropped so the
                // content width does not clip them.
                if (!nearNow && x < total - 64.dp) {
                    // A label whose left edge has scrolled more than 2px past the viewport's left
                    // edge is hidden rather than shown cut off. Reading scroll.value inside
                    // graphicsLayer means scrolling redraws the label without recomposing it.
                    Text(
                        text = TimeLabels.clock(t, zone),
                        modifier = Modifier
                            .offset(x = x)
                            .align(Alignment.CenterStart)
                            .graphicsLayer { alpha = if (x.toPx() < scroll.value - 2f) 0f else 1f },
                        style = LotType.caption,
                        color = LotSurface.textTertiary,
                    )
                }
                // Steps 30 minutes from window.start, so labels are aligned to the window start
                // and none is drawn at window.end.
                t = t.plusSeconds(1800L)
            }
            if (showNow) {
                // The -20dp shift places the pill over the marker instead of starting at it.
                Text(
                    text = "Now",
                    modifier = Modifier
                        .offset(x = nowX - 20.dp)
                        .align(Alignment.CenterStart)
                        .background(colors.nowLine, LotShape.pill)
                        .padding(horizontal = LotSpace.m, vertical = 2.dp),
                    style = LotType.caption,
                    color = Purple.background,
                )
            }
        }
    }
}
