/*
 * Renders the details screens for one movie and for one series over a shared backdrop, turning
 * optional metadata and stored resume points into text and play actions. Both public screens put
 * their content inside Backdrop, which layers the art (when a URL is given) under two gradient
 * scrims and draws the caller's content on top. Each screen builds its meta line from whichever
 * fields are present and usable, and derives the start position it hands to its play callback from
 * the resume point. SeriesDetailsScreen keeps the selected season as local state and passes each
 * episode of that season to EpisodeRow, which works out its own status text, start position and
 * progress fraction. Play and favorite actions leave these screens through callbacks; the screens
 * store none of that state.
 */
package com.ralsavia.feature.vod

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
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
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.ingest.Episode
import com.ralsavia.core.ingest.ResumePoint
import com.ralsavia.core.ingest.Series
import com.ralsavia.core.ingest.SeriesInfo
import com.ralsavia.core.ingest.VodBrowser
import com.ralsavia.core.ingest.VodInfo
import com.ralsavia.core.ingest.VodStream

/**
 * The full-screen VOD details splash: backdrop art, metadata, the
 * primary Play / Resume action and Favorites toggle, and (for series) season +
 * episode browsing.
 */

/**
 * Full-bleed backdrop art behind the detail layout. The image is faded out
 * with a horizontal-then-vertical scrim so the text column stays legible.
 */
@Composable
private fun Backdrop(
    art: String?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Box stacks its children in declaration order, so the image sits at the bottom, the two
    // scrims above it, and the caller's content on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LotSurface.background),
    ) {
        // A null or blank URL skips the image, leaving only the background colour under the
        // scrims.
        if (!art.isNullOrBlank()) {
            // Crop fills the whole screen, and TopEnd alignment keeps the top-right of the art
            // when the aspect ratios differ, trimming from the left and bottom instead.
            AsyncImage(
                model = art,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                alignment = Alignment.TopEnd,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Left-to-right scrim keeps the metadata column readable over the art.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colorStops = arrayOf(
                            0f to LotSurface.background,
                            0.45f to LotSurface.background.copy(alpha = 0.92f),
                            1f to LotSurface.background.copy(alpha = 0.35f),
                        ),
                    ),
                ),
        )
        // Bottom scrim so content sitting low stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.6f to Color.Transparent,
                            1f to LotSurface.background.copy(alpha = 0.9f),
                        ),
                    ),
                ),
        )
        // Drawn last so it sits above both scrims; the BoxScope receiver lets callers position
        // children with align, as MovieDetailsScreen does.
        content()
    }
}

/* -------------------------------------------------------------------------- */
/* Movie details                                                              */
/* -------------------------------------------------------------------------- */

@Composable
fun MovieDetailsScreen(
    movie: VodStream,
    info: VodInfo?,
    resume: ResumePoint?,
    isFavorite: Boolean,
    onPlay: (startMs: Long) -> Unit,
    onFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same requester survives recomposition and stays attached to whichever
    // primary button is currently shown.
    val primaryFocus = remember { FocusRequester() }
    // Keyed on Unit, this effect runs once when the screen enters composition; a later change in
    // resume that swaps which button holds primaryFocus does not request focus again.
    LaunchedEffect(Unit) { primaryFocus.requestWhenReady() }

    // A resume point that exists but fails shouldResume is treated the same as having none, which
    // gives the plain Play button.
    val hasResume = resume != null && resume.shouldResume()
    // Prefer the detailed backdrop; fall back to the cover icon.
    val art = info?.backdrop?.takeIf { it.isNotBlank() } ?: movie.icon

    // If the fallback icon is also blank, Backdrop draws no image and only the scrims show.
    Backdrop(art = art, modifier = modifier) {
        // A fixed-width column aligned to the vertical centre of the start edge, so it sits over
        // the more opaque left side of the horizontal scrim.
        Column(
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(620.dp),
        ) {
            Text(
                text = movie.name,
                style = LotType.display,
                color = LotSurface.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // Absent, blank or non-positive fields drop out before joining. Example: blank release
            // date, genre "Drama", durationSecs 5430, rating 8.0 gives "Drama · 90 min · Rating
            // 8.0", since 5430 / 60 truncates to 90. The one-decimal format follows the default
            // locale, so the separator may be a comma.
            val meta = listOfNotNull(
                info?.releaseDate?.takeIf { it.isNotBlank() },
                info?.genre?.takeIf { it.isNotBlank() },
                info?.durationSecs?.takeIf { it > 0 }?.let { "${it / 60} min" },
                movie.rating?.takeIf { it > 0 }?.let { "Rating ${"%.1f".format(it)}" },
            ).joinToString(" · ")
            // When all four parts are missing the joined string is empty, and the row is skipped
            // instead of leaving a blank line.
            if (meta.isNotEmpty()) {
                Text(
                    text = meta,
                    style = LotType.body,
                    color = LotSurface.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // A missing or blank plot adds no child, so spacedBy inserts no extra gap for it.
            info?.plot?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    style = LotType.body,
                    color = LotSurface.textPrimary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = LotSpace.m),
            ) {
                // hasResume is a separate local and does not smart-cast resume, so the null check
                // is repeated here to read positionMs inside the lambdas.
                if (hasResume && resume != null) {
                    // Passing the stored position resumes playback; this button holds
                    // primaryFocus, so initial focus lands on Resume and not on the restart
                    // option.
                    LotButton(
                        text = "Resume from ${formatTime(resume.positionMs)}",
                        onClick = { onPlay(resume.positionMs) },
                        modifier = Modifier.focusRequester(primaryFocus),
                        primary = true,
                    )
                    // Restarts at 0L and has no focus requester, so it is only reached by moving
                    // focus.
                    LotButton(
                        text = "Play from start",
                        onClick = { onPlay(0L) },
                    )
                } else {
                    // Without a resumable point this single button holds primaryFocus; each
                    // composition attaches the requester through exactly one of the two branches.
                    LotButton(
                        text = "Play",
                        onClick = { onPlay(0L) },
                        modifier = Modifier.focusRequester(primaryFocus),
                        primary = true,
                    )
                }
                // The label follows the isFavorite value from the caller; this screen only
                // forwards the click, so the text changes only after the caller passes a new
                // value.
                LotButton(
                    text = if (isFavorite) "Remove from Favorites" else "Add to Favorites",
                    onClick = onFavorite,
                )
            }
        }
    }
}

/* -------------------------------------------------------------------------- */
/* Series details                                                             */
/* -------------------------------------------------------------------------- */

@Composable
fun SeriesDetailsScreen(
    series: Series,
    seriesInfo: SeriesInfo?,
    resume: Map<Long, ResumePoint>,
    onPlayEpisode: (Episode, startMs: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Missing info yields an empty list, which hides the season selector, drops the season count
    // from the meta line and makes the default season 0.
    val seasons = seriesInfo?.seasons ?: emptyList()
    // Keyed on seriesInfo, so new info resets the selection to the first season in list order
    // (e.g. seasons listed 2, 3 starts on 2), while recompositions with the same info keep the
    // user's choice.
    var selectedSeason by remember(seriesInfo) {
        mutableIntStateOf(seasons.firstOrNull()?.number ?: 0)
    }
    // Episodes are looked up by the selected season number; a missing entry or missing info gives
    // an empty list, and the episode column renders nothing.
    val episodes = seriesInfo?.episodes?.get(selectedSeason).orEmpty()

    // The episode to continue with by effective resume point; it takes
    // initial focus.
    val next = remember(seriesInfo, resume) {
        // Recomputed only when seriesInfo or resume changes by equality; stays null without info.
        // The chosen episode does not depend on selectedSeason, so it may belong to a season other
        // than the one listed below.
        seriesInfo?.let { VodBrowser.episodeToPlay(it, resume) }
    }
    // This requester is attached to the continue button, not to an episode row.
    val nextFocus = remember { FocusRequester() }
    // Keyed on the episode id, so focus is requested again when a changed resume map picks a
    // different episode; with no episode there is no button to focus.
    LaunchedEffect(next?.id) {
        if (next != null) nextFocus.requestWhenReady()
    }

    // Unlike the movie screen, only the series cover is used as art.
    Backdrop(art = series.cover, modifier = modifier) {
        // Fills the screen so the episode list below can take the remaining height through weight.
        Column(
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Top block: title, meta, plot, continue CTA.
            Column(
                verticalArrangement = Arrangement.spacedBy(LotSpace.s),
                modifier = Modifier.width(620.dp),
            ) {
                Text(
                    text = series.name,
                    style = LotType.display,
                    color = LotSurface.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                // The constant "Series" entry keeps this string non-empty, which is why the Text
                // below has no emptiness check. Example: genre "Comedy", one season, rating 0
                // gives "Series · Comedy · 1 season".
                val meta = listOfNotNull(
                    "Series",
                    series.genre?.takeIf { it.isNotBlank() },
                    seasons.size.takeIf { it > 0 }?.let { if (it == 1) "1 season" else "$it seasons" },
                    series.rating?.takeIf { it > 0 }?.let { "Rating ${"%.1f".format(it)}" },
                ).joinToString(" · ")
                Text(
                    text = meta,
                    style = LotType.body,
                    color = LotSurface.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                series.plot?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        style = LotType.body,
                        color = LotSurface.textPrimary,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                if (next != null) {
                    // True only when the stored point passes shouldResume and its position is
                    // above zero; a passing point at 0 ms still yields a Play label and no restart
                    // button.
                    val hasResume = (resume[next.id]?.takeIf { it.shouldResume() }?.positionMs ?: 0L) > 0L
                    // Uses the same rule as hasResume, so the label, the start passed to the
                    // callback and the presence of the restart button always agree.
                    val start = resume[next.id]?.takeIf { it.shouldResume() }?.positionMs ?: 0L
                    // The primary CTA continues from the appropriate point: resume
                    // if a resumable position exists, otherwise start the episode.
                    val label = (if (start > 0L) "Resume" else "Play") +
                        " Season ${next.season} Episode ${next.number}"
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(top = LotSpace.s),
                    ) {
                        // Carries nextFocus, so this button is where the effect above sends
                        // initial focus.
                        LotButton(
                            text = label,
                            onClick = { onPlayEpisode(next, start) },
                            modifier = Modifier.focusRequester(nextFocus),
                            primary = true,
                        )
                        // Offered only when the primary button resumes; restarting passes 0L.
                        if (hasResume) {
                            LotButton(
                                text = "Play from start",
                                onClick = { onPlayEpisode(next, 0L) },
                            )
                        }
                    }
                }
            }

            // Season selector (only meaningful with more than one season).
            if (seasons.size > 1) {
                // focusRestorer sends focus back to the last focused season button when focus
                // re-enters the row.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = LotSpace.xs, vertical = LotSpace.xs),
                    horizontalArrangement = Arrangement.spacedBy(LotSpace.s),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRestorer(),
                ) {
                    // Season numbers serve as lazy-list keys, so they must be unique within
                    // seasons.
                    items(seasons, key = { it.number }) { season ->
                        val isSelected = season.number == selectedSeason
                        // The selected season is drawn as the primary style; clicking changes
                        // selectedSeason, which recomputes the episode list on the next
                        // composition.
                        LotButton(
                            text = "Season ${season.number}",
                            onClick = { selectedSeason = season.number },
                            primary = isSelected,
                        )
                    }
                }
            }

            // Episode list for the selected season.
            LazyColumn(
                contentPadding = PaddingValues(vertical = LotSpace.s),
                verticalArrangement = Arrangement.spacedBy(LotSpace.s),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .focusRestorer(),
            ) {
                // Episode ids are the keys and must be unique within the season; each row gets its
                // own resume entry, or null when the map has none.
                items(episodes, key = { it.id }) { ep ->
                    EpisodeRow(
                        episode = ep,
                        resume = resume[ep.id],
                        onPlayEpisode = onPlayEpisode,
                    )
                }
            }
        }
    }
}

/**
 * One episode row showing the episode number, title, duration, and a resume or
 * watched indicator; a second button offers a clean from-start play when a real
 * resume point exists.
 */
@Composable
private fun EpisodeRow(
    episode: Episode,
    resume: ResumePoint?,
    onPlayEpisode: (Episode, startMs: Long) -> Unit,
) {
    // A finished episode shows Watched and gets no progress bar.
    val watched = resume != null && VodBrowser.isFinished(resume)
    // Same rule as the series continue button: zero unless the point passes shouldResume, so a row
    // click either resumes or starts from the beginning.
    val resumeMs = resume?.takeIf { it.shouldResume() }?.positionMs ?: 0L
    // Fraction of the episode played, for any unfinished point with a positive duration; the
    // duration check prevents a division by zero. Example: positionMs 1_800_000 of durationMs
    // 3_600_000 gives 0.5.
    val progress = resume?.takeIf { !VodBrowser.isFinished(it) && it.durationMs > 0L }
        ?.let { it.positionMs.toFloat() / it.durationMs }

    // Watched takes precedence over a resume position; a point that is neither finished nor
    // resumable shows no status.
    val status = when {
        watched -> "Watched"
        resumeMs > 0L -> "Resume ${formatTime(resumeMs)}"
        else -> null
    }
    // Used only as the accessibility description; trim removes the trailing spaces when the title
    // is blank, so "Episode 4  " becomes "Episode 4".
    val label = "Episode ${episode.number}  ${episode.title}".trim()

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Clicking starts at resumeMs, which is 0L when there is no resumable point.
        Surface(
            onClick = { onPlayEpisode(episode, resumeMs) },
            shape = ClickableSurfaceDefaults.shape(shape = LotShape.card),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color.White.copy(alpha = 0.06f),
                contentColor = LotSurface.textPrimary,
                focusedContainerColor = LotSurface.raised,
                focusedContentColor = Color.White,
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
            glow = ClickableSurfaceDefaults.glow(
                focusedGlow = Glow(
                    elevationColor = LotFocus.glow,
                    elevation = LotFocus.glowElevation,
                ),
            ),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(LotFocus.borderWidth, LotFocus.border),
                    shape = LotShape.card,
                ),
            ),
            modifier = Modifier
                .weight(1f)
                .height(72.dp)
                .semantics { contentDescription = label },
        ) {
            // The Box lets the progress bar overlay the bottom edge of the card on top of the text
            // row.
            Box(modifier = Modifier.fillMaxSize()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(LotSpace.l),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = LotSpace.l),
                ) {
                    // The fixed width keeps titles aligned across rows whatever the width of the
                    // number.
                    Text(
                        text = episode.number.toString(),
                        style = LotType.headline,
                        color = LotSurface.textSecondary,
                        modifier = Modifier.width(36.dp),
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        // A blank title falls back to a generated "Episode N" so the line is never
                        // empty.
                        Text(
                            text = episode.title.ifBlank { "Episode ${episode.number}" },
                            style = LotType.bodyStrong,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Whole minutes with truncation; 2700 seconds gives "45 min", and a
                        // missing or non-positive duration gives null.
                        val dur = episode.durationSecs?.takeIf { it > 0 }
                            ?.let { "${it / 60} min" }
                        // Joins the duration and status that are present, e.g. "45 min · Watched".
                        val detail = listOfNotNull(dur, status).joinToString(" · ")
                        // With neither duration nor status the line is skipped.
                        if (detail.isNotEmpty()) {
                            Text(
                                text = detail,
                                style = LotType.label,
                                color = LotSurface.textSecondary,
                                maxLines = 1,
                            )
                        }
                    }
                }
                // Null when there is no resume point, the episode is finished, or the duration is
                // unknown, so no bar is drawn.
                progress?.let {
                    ProgressBar(it, modifier = Modifier.align(Alignment.BottomStart))
                }
            }
        }
        // A clean from-start replay is only offered when there is a real resume
        // position to skip past.
        if (resumeMs > 0L) {
            // A separate focus target beside the card, outside the Surface, so it does not share
            // the card's weight.
            LotButton(
                text = "Play from start",
                onClick = { onPlayEpisode(episode, 0L) },
            )
        }
    }
}
