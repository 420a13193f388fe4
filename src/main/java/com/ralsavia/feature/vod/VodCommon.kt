/*
 * Shared Compose for TV building blocks for the video-on-demand screens: poster art with an
 * initials fallback, a progress bar, focusable poster cards, buttons and pills, a playback time
 * formatter and a focus helper. PosterCard nests PosterArt and an optional ProgressBar inside a
 * clickable Surface and tracks its own focus to reveal the title below. PosterCard and TextPill
 * take their focus border, glow and scale from LotFocus. requestWhenReady suspends between frames
 * with withFrameNanos, so it must run in a coroutine whose context has a frame clock.
 */
package com.ralsavia.feature.vod

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple

/** Two-letter initials for poster placeholders. */
internal fun initials(title: String): String {
    // Trimming first and filtering out empties matters because splitting a blank string yields one
    // empty word, so "   " becomes an empty list and falls to "?".
    val words = title.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Two or more words give the first letter of each of the first two, so "the dark knight" gives
    // "TD". A single word keeps up to two characters, so "matrix" gives "MA" and "x" gives "X".
    return when {
        words.isEmpty() -> "?"
        words.size == 1 -> words[0].take(2).uppercase()
        else -> (words[0].first().toString() + words[1].first()).uppercase()
    }
}

@Composable
internal fun PosterArt(
    title: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // The initials are placed first in the Box, so they show until the later AsyncImage paints
    // over them.
    Box(modifier = modifier.background(LotSurface.surface), contentAlignment = Alignment.Center) {
        Text(text = initials(title), style = LotType.title, color = LotSurface.textSecondary)
        // A null or blank URL skips the image request, leaving only the initials.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = contentScale,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
internal fun ProgressBar(progress: Float, modifier: Modifier = Modifier, height: Dp = 4.dp) {
    // The outer Box is the full-width dark track; the inner Box fills only the progress fraction
    // of it.
    Box(modifier = modifier.fillMaxWidth().height(height).background(Color.Black.copy(alpha = 0.55f))) {
        // Progress is clamped, so -0.2 draws an empty track and 1.5 a full one; 0.25 on a 150dp
        // card fills 37.5dp.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .background(LotFocus.border),
        )
    }
}

/** Poster card with the shared focus treatment: scale + glow + focus ring; the title shows while focused. */
@Composable
internal fun PosterCard(
    title: String,
    imageUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    width: Dp = 150.dp,
) {
    // Set from hasFocus on the Column, so it is true while the Surface or anything inside it holds
    // focus.
    var focused by remember { mutableStateOf(false) }
    val shape = LotShape.card
    // Height is the 2:3 poster plus 32dp kept for the title, so the card does not resize when the
    // title appears; a 150dp width gives a 225dp poster in a 257dp column.
    Column(
        modifier = modifier
            .size(width, width * 1.5f + 32.dp)
            .onFocusChanged { focused = it.hasFocus },
    ) {
        // The content description comes from the title because the poster image itself is given
        // none.
        Surface(
            onClick = onClick,
            modifier = Modifier
                .size(width, width * 1.5f)
                .semantics { contentDescription = title },
            shape = ClickableSurfaceDefaults.shape(shape = shape),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = LotSurface.surface,
                focusedContainerColor = LotSurface.raised,
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = LotFocus.CardScale),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = shape),
            ),
            glow = ClickableSurfaceDefaults.glow(
                focusedGlow = Glow(elevationColor = LotFocus.glow, elevation = LotFocus.glowElevation),
            ),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                PosterArt(title = title, imageUrl = imageUrl, modifier = Modifier.fillMaxSize())
                // A null progress hides the bar, while 0f still draws the empty track.
                if (progress != null) ProgressBar(progress, Modifier.align(Alignment.BottomStart))
            }
        }
        // The title only appears on focus, its 12dp top padding sitting inside the 32dp reserved
        // above.
        if (focused) {
            Text(
                text = title,
                style = LotType.label,
                color = LotSurface.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/** Action button; the shared focus treatment lives in [LotButton]. */
@Composable
internal fun ActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    LotButton(text = label, primary = primary, onClick = onClick, modifier = modifier)
}

/** Text pill; purple fill when focused, faint white fill when selected. */
@Composable
internal fun TextPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = LotShape.pill
    // Selection only changes the unfocused colors; when focused, the pill always uses the purple
    // fill and white text.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color.White.copy(alpha = 0.1f) else Color.Transparent,
            contentColor = if (selected) LotSurface.textPrimary else LotSurface.textSecondary,
            focusedContainerColor = Purple.focused,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = LotFocus.ButtonScale),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = shape),
        ),
        glow = ClickableSurfaceDefaults.glow(
            focusedGlow = Glow(elevationColor = LotFocus.glow, elevation = LotFocus.glowElevation),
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
 * Integer division drops leftover milliseconds: 3,725,000 ms gives 3725 s, which is 1 h 2 m 5 s
 * and formats as "1:02:05", while 65,000 ms gives "1:05" with no hour field.
 */
internal fun formatTime(ms: Long): String {
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Request focus once the target is attached: retries once per frame, up to
 * 12 times, until requestFocus() stops throwing.
 */
internal suspend fun FocusRequester.requestWhenReady() {
    // A successful request returns at once; each failure waits one frame before retrying. After 12
    // failures the function returns quietly and focus is left unchanged.
    repeat(12) {
        if (runCatching { requestFocus() }.isSuccess) return
        withFrameNanos { }
    }
}
