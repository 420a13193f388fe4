/*
 * Shows a horizontal row of items the viewer can resume: live channels, movies, episodes and
 * recordings. Three private mappers turn each ContinueEntry variant into a title, a subtitle and
 * an optional image URL. ContinueRow lays the entries out in a LazyRow, and ContinueCard draws
 * each one as a focusable 16:9 card. A click goes back out through onOpen with the entry that was
 * clicked.
 */
package com.ralsavia.feature.vod

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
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
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.ingest.ContinueEntry

/**
 * Each mapper's when has no else branch, so a new ContinueEntry variant stops these from compiling
 * until all three handle it.
 */
private fun ContinueEntry.title(): String = when (this) {
    is ContinueEntry.Channel -> recent.name
    is ContinueEntry.Movie -> item.movie.name
    is ContinueEntry.Episode -> item.ref.series.name
    is ContinueEntry.Recording -> resume.title
}

private fun ContinueEntry.subtitle(): String = when (this) {
    is ContinueEntry.Channel -> listOfNotNull("Live", recent.number).joinToString(" · ")
    is ContinueEntry.Movie -> "Movie"
    is ContinueEntry.Episode -> "S${item.ref.episode.season} E${item.ref.episode.number} · ${item.ref.episode.title}"
    is ContinueEntry.Recording -> "Recording · ${resume.channelName}"
}

/**
 * Episodes prefer their own image and fall back to the series cover; recordings always pass null
 * to PosterArt.
 */
private fun ContinueEntry.image(): String? = when (this) {
    is ContinueEntry.Channel -> recent.logoUrl
    is ContinueEntry.Movie -> item.movie.icon
    is ContinueEntry.Episode -> item.ref.episode.image ?: item.ref.series.cover
    is ContinueEntry.Recording -> null
}

@Composable
fun ContinueRow(
    entries: List<ContinueEntry>,
    onOpen: (ContinueEntry) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = "Continue",
    cardWidth: Dp = 280.dp,
) {
    // Returning early emits nothing, so an empty list leaves no heading or spacing behind in the
    // parent layout.
    if (entries.isEmpty()) return
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(LotSpace.m)) {
        // A null title drops the heading and leaves only the cards.
        title?.let { Text(it, color = LotSurface.textPrimary, style = LotType.headline) }
        // focusRestorer sends focus back to the last focused card when the user re-enters the row,
        // not to the first card.
        LazyRow(
            modifier = Modifier.fillMaxWidth().focusRestorer(),
            contentPadding = PaddingValues(horizontal = LotSpace.s, vertical = LotSpace.l),
            horizontalArrangement = Arrangement.spacedBy(LotSpace.l),
        ) {
            // Keys must be unique within entries, because LazyRow rejects duplicate keys. Stable
            // keys also keep each card's state attached to its entry when the list reorders.
            items(entries, key = { it.key }) { entry ->
                ContinueCard(entry = entry, onClick = { onOpen(entry) }, width = cardWidth)
            }
        }
    }
}

@Composable
private fun ContinueCard(entry: ContinueEntry, onClick: () -> Unit, width: Dp) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .width(width)
            .aspectRatio(16f / 9f)
            .semantics { contentDescription = "${entry.title()}, ${entry.subtitle()}" },
        shape = ClickableSurfaceDefaults.shape(LotShape.card),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = LotSurface.surface,
            focusedContainerColor = LotSurface.raised,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = LotFocus.CardScale),
        glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(LotFocus.glow, LotFocus.glowElevation)),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = LotShape.card),
        ),
    ) {
        // Children stack in call order: the art is at the back, the text sits over it, and the
        // progress bar is drawn last along the bottom edge.
        Box(Modifier.fillMaxSize()) {
            PosterArt(entry.title(), entry.image(), Modifier.fillMaxSize())
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(LotSpace.m),
                verticalArrangement = Arrangement.spacedBy(LotSpace.xs),
            ) {
                Text(
                    entry.title(),
                    color = LotSurface.textPrimary,
                    style = LotType.bodyStrong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    entry.subtitle(),
                    color = LotSurface.textSecondary,
                    style = LotType.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The bar appears only for entries with progress; a null progress leaves the card
            // without one.
            entry.progress?.let { p ->
                ProgressBar(p, Modifier.align(Alignment.BottomStart))
            }
        }
    }
}
