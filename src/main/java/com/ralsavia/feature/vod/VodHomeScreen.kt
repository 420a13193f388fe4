/*
 * Renders the video-on-demand home for a TV interface: a row of tab pills, a search field and a
 * sort pill sit above a vertically scrolling hero banner and horizontal poster rails.
 * VodHomeScreen keeps tab, query and sort as remembered state. It passes them, with the incoming
 * lists, to buildRails and buildHero, and caches their results on those inputs. Those builders
 * turn each movie, series or continue item into a RailItem or HeroModel whose click lambda calls
 * back into onMovie, onSeries or onContinue. RailRow, RailItemCard and Hero then draw the prepared
 * models, and Hero also takes the first focus.
 */
package com.ralsavia.feature.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import coil3.compose.AsyncImage

import com.ralsavia.core.designsystem.EmptyState
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.ingest.ContinueItem
import com.ralsavia.core.ingest.Series
import com.ralsavia.core.ingest.VodBrowser
import com.ralsavia.core.ingest.VodCategory
import com.ralsavia.core.ingest.VodSort
import com.ralsavia.core.ingest.VodStream

/**
 * The caller supplies all content and the three callbacks, and this composable owns only the tab,
 * query and sort selection. initialTab is read once, when the tab state is first created, so later
 * changes to it do not switch the visible tab.
 */
@Composable
fun VodHomeScreen(
    movies: List<VodStream>,
    series: List<Series>,
    movieCategories: List<VodCategory>,
    seriesCategories: List<VodCategory>,
    continueWatching: List<ContinueItem>,
    onMovie: (VodStream) -> Unit,
    onSeries: (Series) -> Unit,
    onContinue: (ContinueItem) -> Unit,
    modifier: Modifier = Modifier,
    initialTab: VodTab = VodTab.Movies,
) {
    // When both lists are empty, the screen shows only a setup message and returns before any
    // state is remembered. No tabs, search field or continue rail appear, even if continueWatching
    // has entries.
    if (movies.isEmpty() && series.isEmpty()) {
        EmptyState(
            title = "No movies or series yet",
            body = "Movies and Series load from your Xtream Codes playlist. Add one in Settings.",
            modifier = modifier,
        )
        return
    }

    // All filtering re-derives from the current input via remember (no render-phase setState).
    var tab by remember { mutableStateOf(initialTab) }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(VodSort.RecentlyAdded) }

    // Recomputed only when one of the listed keys changes, so each keystroke in the search field
    // rebuilds every rail for the active tab.
    val rails = remember(tab, movies, series, movieCategories, seriesCategories, query, sort, continueWatching) {
        buildRails(tab, movies, series, movieCategories, seriesCategories, query, sort, continueWatching, onMovie, onSeries, onContinue)
    }
    // Hero item: hidden while searching; otherwise the first Continue item, else the
    // top sorted Movie/Series by active sort, else null.
    val hero = remember(tab, query, continueWatching, movies, series, sort) {
        if (query.isNotEmpty()) null
        else buildHero(tab, movies, series, continueWatching, sort, onMovie, onSeries, onContinue)
    }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(LotSpace.l)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(LotSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selecting a pill changes only the tab and leaves the query alone, so a search
            // carries over to the other tab.
            VodTab.entries.forEach { t ->
                TextPill(label = t.label, selected = t == tab, onClick = { tab = t })
            }
            // The hint is built from the active tab's label, and weight(1f) gives the field
            // whatever row width the pills leave.
            SearchField(
                value = query,
                onValueChange = { query = it },
                hint = "Search ${tab.label}",
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = LotSpace.m),
            )
            // Cycles to the next sort order.
            TextPill(
                label = sort.label(),
                selected = false,
                onClick = { sort = VodSort.entries[(sort.ordinal + 1) % VodSort.entries.size] },
            )
        }

        // The list is empty when no continue rail was added (a query is typed or there are no
        // continue items) and the active tab yields no rail. Examples are Series selected with an
        // empty series list, or a search with no hits. The hero is drawn only in the non-empty
        // branch.
        if (rails.isEmpty()) {
            val title = if (query.isEmpty()) "No ${tab.label.lowercase()} yet" else "No matches"
            val msg = if (query.isEmpty()) "This playlist has no ${tab.label.lowercase()}."
            else "Nothing matches \"$query\". Try a shorter search."
            EmptyState(title = title, body = msg, modifier = Modifier.weight(1f))
        } else {
            // Hero and rails scroll together in one LazyColumn.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(LotSpace.xl),
            ) {
                // The hero and the rails share one LazyColumn, so their keys must differ. Rail
                // keys are always "continue", "results", "all" or "cat:" plus an id, and none of
                // these can equal "hero".
                if (hero != null) {
                    item(key = "hero") { Hero(hero) }
                }
                // Keying by rail.key keeps each row's scroll and focus state attached to the same
                // rail when rails appear or disappear around it.
                items(rails, key = { it.key }) { rail -> RailRow(rail) }
            }
        }
    }
}

/**
 * Draws a title above a horizontal row of posters. focusRestorer sends focus that re-enters the
 * row back to the card last focused there, not to the first card.
 */
@Composable
internal fun RailRow(rail: Rail) {
    Column(verticalArrangement = Arrangement.spacedBy(LotSpace.s)) {
        Text(
            text = rail.title,
            style = LotType.headline,
            color = LotSurface.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        LazyRow(
            modifier = Modifier.fillMaxWidth().focusRestorer(),
            horizontalArrangement = Arrangement.spacedBy(LotSpace.l),
            contentPadding = PaddingValues(horizontal = LotSpace.m, vertical = LotSpace.m),
        ) {
            // Item keys must be unique within one row, because Compose throws at runtime when a
            // lazy list sees a duplicate key.
            items(rail.items, key = { it.key }) { item -> RailItemCard(item) }
        }
    }
}

/**
 * progress is null for every item except those built for the continue rail.
 */
@Composable
private fun RailItemCard(item: RailItem) {
    PosterCard(item.title, item.artUrl, item.onClick, progress = item.progress)
}

/**
 * Draws a fixed 260dp banner with art on the right, a gradient over it, and text plus an action
 * button on the left. The button holds the FocusRequester, so the first focus on screen lands on
 * Resume or Play.
 */
@Composable
private fun Hero(hero: HeroModel) {
    val focus = remember { FocusRequester() }
    // Land first focus on the hero button once it can take focus.
    LaunchedEffect(Unit) { focus.requestWhenReady() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .background(LotSurface.surface, shape = LotShape.panel),
    ) {
        // Poster/art as a background layer on the right edge.
        if (!hero.art.isNullOrBlank()) {
            // Only reached with non-blank art, and the 520dp width keeps the image to the
            // right-hand part of the banner. Without art, only the surface colour shows behind the
            // gradient.
            AsyncImage(
                model = hero.art,
                contentDescription = null,
                // Anchor to the top so the upper part of the poster stays visible.
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(520.dp),
            )
        }
        // Darken the left so the headline stays readable over the art.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0.35f to LotSurface.surface,
                        0.8f to LotSurface.surface.copy(alpha = 0.55f),
                        1f to Color.Transparent,
                    ),
                    shape = LotShape.panel,
                ),
        )
        // Drawn after the gradient, so it sits above it. The gradient is solid surface up to 35%
        // of the width, 55% opacity at 80%, and transparent at the right edge.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = LotSpace.xxl)
                .width(560.dp),
            verticalArrangement = Arrangement.spacedBy(LotSpace.s),
        ) {
            // The label line appears only for a continue hero, because buildHero sets label to
            // null for the movie and series cases.
            hero.label?.let { Text(it, style = LotType.label, color = LotFocus.border) }
            Text(
                text = hero.title,
                style = LotType.display,
                color = LotSurface.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(hero.meta, style = LotType.body, color = LotSurface.textSecondary, maxLines = 1)
            LotButton(
                text = hero.action,
                onClick = hero.onClick,
                primary = true,
                modifier = Modifier.padding(top = LotSpace.s).focusRequester(focus),
            )
        }
    }
}

/**
 * Built on BasicTextField so that the background, border and hint can follow the focus state
 * collected from its own interaction source.
 */
@Composable
private fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The IME Search action moves focus down out of the field toward the hero or rails. No
    // separate submit step exists, because the query updates on every keystroke.
    val focusManager = LocalFocusManager.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = LotType.body.copy(color = LotSurface.textPrimary),
        cursorBrush = SolidColor(LotFocus.border),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.moveFocus(FocusDirection.Down) }),
        interactionSource = interaction,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The hint is drawn beneath the inner text field and disappears with the first
                // typed character.
                if (value.isEmpty()) {
                    Text(hint, style = LotType.body, color = LotSurface.textTertiary)
                }
                inner()
            }
        },
        modifier = modifier
            .background(
                if (focused) LotSurface.raised else Color.White.copy(alpha = 0.06f),
                LotShape.pill,
            )
            .then(
                if (focused) Modifier.border(LotFocus.borderWidth, LotFocus.border, LotShape.pill)
                else Modifier,
            )
            .padding(horizontal = LotSpace.xl, vertical = LotSpace.s + 2.dp),
    )
}

/**
 * The when is exhaustive over the VodSort enum, so a new sort value will not compile until it gets
 * a label here.
 */
private fun VodSort.label(): String = when (this) {
    VodSort.RecentlyAdded -> "Recently added"
    VodSort.AtoZ -> "A to Z"
    VodSort.Rating -> "Rating"
}

/**
 * Used with a "c:" prefix as the continue row's item key, so contentId must be unique across
 * continue items.
 */
private fun continueKey(c: ContinueItem): String = c.point.contentId

/**
 * Episodes are titled like "Show Season 2 Episode 5" and fall back to the series cover when the
 * episode has no image. Movies use their own name and icon.
 */
private fun continueTitle(c: ContinueItem): Pair<String, String?> = when (c) {
    is ContinueItem.MovieItem -> c.movie.name to c.movie.icon
    is ContinueItem.EpisodeItem -> "${c.ref.series.name} Season ${c.ref.episode.season} Episode ${c.ref.episode.number}" to
        (c.ref.episode.image ?: c.ref.series.cover)
}

/**
 * Gives the integer percentage watched, truncated. For example, 30000 ms of 120000 ms gives
 * 3000000 / 120000 = 25. A zero or negative duration is raised to 1 ms so the division never
 * divides by zero.
 */
private fun percent(c: ContinueItem): Int =
    (c.point.positionMs * 100 / c.point.durationMs.coerceAtLeast(1L)).toInt()

/**
 * The first continue item wins regardless of tab, so whenever continue entries exist both tabs
 * show the same hero. Otherwise the hero is the first element that VodBrowser returns for the
 * active tab's list under the current sort.
 */
private fun buildHero(
    tab: VodTab,
    movies: List<VodStream>,
    series: List<Series>,
    cont: List<ContinueItem>,
    sort: VodSort,
    onMovie: (VodStream) -> Unit,
    onSeries: (Series) -> Unit,
    onContinue: (ContinueItem) -> Unit,
): HeroModel? {
    cont.firstOrNull()?.let { first ->
        val (title, art) = continueTitle(first)
        val pct = percent(first)
        // With pct 25, the meta reads "Movie · 75% left". When pct goes past 100, for instance
        // with a 1 ms divisor, the clamp turns a negative remainder into 0.
        val left = (100 - pct).coerceIn(0, 100)
        return HeroModel(
            label = "Continue watching",
            title = title,
            meta = listOf(if (first is ContinueItem.MovieItem) "Movie" else "Series", "$left% left").joinToString(" · "),
            art = art,
            action = "Resume",
            onClick = { onContinue(first) },
        )
    }

    // A rating of zero or less is left out of the meta. Otherwise it is formatted to one decimal
    // in the default locale, so 8.46 becomes "Rating 8.5" and the decimal separator may be a
    // comma.
    return if (tab == VodTab.Movies) {
        VodBrowser.sortMovies(movies, sort).firstOrNull()?.let { m ->
            HeroModel(
                label = null,
                title = m.name,
                meta = listOfNotNull("Movie", m.rating?.takeIf { it > 0 }?.let { "Rating %.1f".format(it) }).joinToString(" · "),
                art = m.icon,
                action = "Play",
                onClick = { onMovie(m) },
            )
        }
    } else {
        // Series meta adds the genre when it is not blank, for example "Series · Drama · Rating
        // 8.5".
        VodBrowser.sortSeries(series, sort).firstOrNull()?.let { s ->
            HeroModel(
                label = null,
                title = s.name,
                meta = listOfNotNull(
                    "Series",
                    s.genre?.takeIf { it.isNotBlank() },
                    s.rating?.takeIf { it > 0 }?.let { "Rating %.1f".format(it) },
                ).joinToString(" · "),
                art = s.cover,
                action = "Play",
                onClick = { onSeries(s) },
            )
        }
    }
}

/**
 * Rails come out in order: continue first, then either one Results rail for a search, or one rail
 * per non-empty category with a catch-all rail when no categories exist. Item keys carry a kind
 * prefix (c:, m:, s:), and rail keys are fixed strings or "cat:" plus the category id.
 */
private fun buildRails(
    tab: VodTab,
    movies: List<VodStream>,
    series: List<Series>,
    movieCategories: List<VodCategory>,
    seriesCategories: List<VodCategory>,
    query: String,
    sort: VodSort,
    cont: List<ContinueItem>,
    onMovie: (VodStream) -> Unit,
    onSeries: (Series) -> Unit,
    onContinue: (ContinueItem) -> Unit,
): List<Rail> = buildList {
    // The continue rail mixes movies and episodes on either tab and is hidden while a query is
    // typed, so search results stand alone.
    if (query.isEmpty() && cont.isNotEmpty()) {
        add(
            Rail(
                key = "continue",
                title = "Continue watching",
                items = cont.map { ct ->
                    val (t, art) = continueTitle(ct)
                    // progress is the watched fraction as a float, for example 45000 / 90000 =
                    // 0.5, with the same 1 ms floor on duration as percent.
                    RailItem(
                        key = "c:${continueKey(ct)}",
                        title = t,
                        artUrl = art,
                        progress = ct.point.positionMs.toFloat() / ct.point.durationMs.coerceAtLeast(1L),
                        onClick = { onContinue(ct) },
                    )
                },
            )
        )
    }

    if (tab == VodTab.Movies) {
        // The search runs before the sort, and this one base list feeds both the Results rail and
        // every category filter.
        val base = VodBrowser.sortMovies(VodBrowser.searchMovies(query, movies), sort)
        if (query.isNotEmpty()) {
            // Zero hits add no rail, which lets the screen fall through to its "No matches" state.
            if (base.isNotEmpty()) add(
                Rail(
                    key = "results",
                    title = "Results",
                    items = base.map { m ->
                        RailItem("m:${m.streamId}", m.name, m.icon, null, onClick = { onMovie(m) })
                    },
                )
            )
        } else {
            // The category list comes from movieCategories together with the ids that
            // VodBrowser.movieCategoryIds reads from the unfiltered movies.
            val cats = VodBrowser.categoriesWithTitles(movieCategories, VodBrowser.movieCategoryIds(movies))
            cats.forEach { cat ->
                val inCat = VodBrowser.moviesIn(base, cat.id)
                // Categories with no movies in base get no rail. A category with an empty name is
                // titled with its id instead.
                if (inCat.isNotEmpty()) {
                    add(
                        Rail(
                            key = "cat:${cat.id}",
                            title = cat.name.ifEmpty { cat.id },
                            items = inCat.map { m ->
                                RailItem("m:${m.streamId}", m.name, m.icon, null, onClick = { onMovie(m) })
                            },
                        )
                    )
                }
            }
            // The fallback applies only when the category list itself is empty. If categories
            // exist but none holds a movie, no movie rail is added.
            if (cats.isEmpty() && base.isNotEmpty()) {
                add(Rail("all", "All movies", base.map { m -> RailItem("m:${m.streamId}", m.name, m.icon, null, onClick = { onMovie(m) }) }))
            }
        }
    } else {
        // Follows the same pipeline as the movie branch, using seriesId, cover and the series
        // category helpers.
        val base = VodBrowser.sortSeries(VodBrowser.searchSeries(query, series), sort)
        if (query.isNotEmpty()) {
            if (base.isNotEmpty()) add(
                Rail(
                    key = "results",
                    title = "Results",
                    items = base.map { s ->
                        RailItem("s:${s.seriesId}", s.name, s.cover, null, onClick = { onSeries(s) })
                    },
                )
            )
        } else {
            val cats = VodBrowser.categoriesWithTitles(seriesCategories, VodBrowser.seriesCategoryIds(series))
            cats.forEach { cat ->
                val inCat = VodBrowser.seriesIn(base, cat.id)
                if (inCat.isNotEmpty()) {
                    add(
                        Rail(
                            key = "cat:${cat.id}",
                            title = cat.name.ifEmpty { cat.id },
                            items = inCat.map { s ->
                                RailItem("s:${s.seriesId}", s.name, s.cover, null, onClick = { onSeries(s) })
                            },
                        )
                    )
                }
            }
            // As with movies, "All series" appears only when there are no categories at all.
            if (cats.isEmpty() && base.isNotEmpty()) {
                add(Rail("all", "All series", base.map { s -> RailItem("s:${s.seriesId}", s.name, s.cover, null, onClick = { onSeries(s) }) }))
            }
        }
    }
}
