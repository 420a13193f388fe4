/*
 * Renders the browse side of a TV guide with Compose for TV: a strip of filter chips, a list with
 * one Now/Next row per channel, and a programme details panel with action buttons. Model values
 * such as filters, channels, airing states and actions are turned into display text here. The
 * composables hold no selection state; every choice goes back to the caller through a callback.
 * The lists use focusRestorer to return focus to the last focused item. A remembered
 * FocusRequester, attached only to the first row or first action, takes initial focus through a
 * LaunchedEffect after composition.
 */
package com.ralsavia.feature.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.GuideColors
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.AiringState
import com.ralsavia.core.model.ChannelFilter
import com.ralsavia.core.model.DetailAction
import com.ralsavia.core.model.NowNextRow
import com.ralsavia.core.model.ProgrammeDetails
import com.ralsavia.core.model.TimeLabels

import java.time.ZoneId

/** Display label for a live-TV filter chip. */
fun ChannelFilter.label(): String = when (this) {
    // Built-in filters get fixed text, a Group shows its own name and a Smart filter shows its
    // view's label. Nothing here stops a group from showing the same text as a built-in filter.
    ChannelFilter.All -> "All channels"
    ChannelFilter.Favorites -> "Favorites"
    ChannelFilter.Recents -> "Recents"
    is ChannelFilter.Group -> name
    is ChannelFilter.Smart -> view.label
}

/** Display label of a channel: its number, if any, then its name. */
internal fun channelLabel(number: String?, name: String): String = listOfNotNull(number, name).joinToString(" ")

/**
 * Horizontal strip of filter chips, keyed by their filter. Focus returns to the
 * last focused chip when the strip regains focus.
 */
@Composable
fun FilterChips(
    filters: List<ChannelFilter>,
    selected: ChannelFilter,
    onSelect: (ChannelFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The colours are read once for the whole strip and passed to every chip as a parameter.
    val colors = LocalGuideColors.current
    LazyRow(
        modifier = modifier.focusRestorer(),
        contentPadding = PaddingValues(LotSpace.s),
        horizontalArrangement = Arrangement.spacedBy(LotSpace.s),
    ) {
        // Keys are the filters' own strings, so a group named like a built-in filter or a smart
        // view (label "Favorites", say) still has a key of its own.
        items(filters, key = { it.toString() }) { filter -> FilterChip(filter, selected, colors, onSelect) }
    }
}

/** One chip; the selected filter is drawn in the now-line colour. */
@Composable
private fun FilterChip(
    filter: ChannelFilter,
    selected: ChannelFilter,
    colors: GuideColors,
    onSelect: (ChannelFilter) -> Unit,
) {
    // Selection is tested with ==, so it depends on ChannelFilter's equals. While a chip is
    // focused, the focused colours replace both the selected and unselected colours.
    val isSelected = filter == selected
    // A click only reports the filter. The chip is drawn as selected only after the caller passes
    // that filter back as selected.
    Surface(
        onClick = { onSelect(filter) },
        shape = ClickableSurfaceDefaults.shape(LotShape.pill),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isSelected) colors.nowLine else colors.cell,
            contentColor = if (isSelected) Purple.background else LotSurface.textSecondary,
            focusedContainerColor = colors.focusedCell,
            focusedContentColor = Color.White,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = LotShape.pill),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
    ) {
        // maxLines = 1 keeps every chip one line high, even for a long group name, so the strip's
        // height does not change with its labels.
        Text(filter.label(), style = LotType.label, maxLines = 1, modifier = Modifier.padding(horizontal = LotSpace.l, vertical = LotSpace.s))
    }
}

/**
 * Now/Next rows, one per channel. The first row takes focus once rows are
 * available.
 */
@Composable
fun NowNextList(
    rows: List<NowNextRow>,
    zone: ZoneId,
    onSelect: (NowNextRow) -> Unit,
    modifier: Modifier = Modifier,
) {
    // As in the chip strip, the colours are read once and handed down to each row.
    val colors = LocalGuideColors.current
    // remember keeps the same requester across recompositions, so the requester attached to row 0
    // is the one the effect below focuses.
    val first = remember { FocusRequester() }
    LazyColumn(
        modifier = modifier.focusRestorer(),
        contentPadding = PaddingValues(LotSpace.s),
        verticalArrangement = Arrangement.spacedBy(LotSpace.s),
    ) {
        // Channel ids must be unique across rows, since their values are the lazy keys.
        items(rows, key = { it.channel.id.value }) { row ->
            NowNextRowItem(row, rows.indexOf(row), zone, colors, onSelect, first)
        }
    }
    // The key is emptiness, not the list itself. The effect runs on first composition and again
    // only when the list switches between empty and non-empty, so refreshed row contents do not
    // pull focus back to the top. If row 0 is not attached to the requester yet, requestFocus
    // throws; runCatching absorbs that and focus stays where it was.
    LaunchedEffect(rows.isEmpty()) { if (rows.isNotEmpty()) runCatching { first.requestFocus() } }
}

/** A focusable Now/Next row; the row at [index] 0 carries [first], the list's initial focus. */
@Composable
private fun NowNextRowItem(
    row: NowNextRow,
    index: Int,
    zone: ZoneId,
    colors: GuideColors,
    onSelect: (NowNextRow) -> Unit,
    first: FocusRequester,
) {
    // Every row has a fixed height of 72 dp. Only index 0 gets the focusRequester modifier, so the
    // shared requester points at exactly one row.
    Surface(
        onClick = { onSelect(row) },
        modifier = Modifier.fillMaxWidth().height(72.dp).let { if (index == 0) it.focusRequester(first) else it },
        shape = ClickableSurfaceDefaults.shape(LotShape.card),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = colors.cell,
            contentColor = LotSurface.textPrimary,
            focusedContainerColor = colors.focusedCell,
            focusedContentColor = Color.White,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = LotShape.card),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        NowNextRowContent(row, row.now, row.next, colors, zone)
    }
}

/**
 * This is a when expression over every DetailAction constant, so adding a constant without a
 * branch here fails to compile.
 */
fun DetailAction.label(): String = when (this) {
    DetailAction.Watch -> "Watch"
    DetailAction.StartOver -> "Start over"
    DetailAction.PlayFromStart -> "Play from start"
    DetailAction.AddToFavorites -> "Add to Favorites"
    DetailAction.RemoveFromFavorites -> "Remove from Favorites"
    DetailAction.Remind -> "Remind me"
    DetailAction.Record -> "Record"
    DetailAction.Follow -> "Follow show"
}

/**
 * Programme Details panel: title, channel/time/state metadata, description and
 * the action set supplied by [details]. The first action takes focus on arrival.
 */
@Composable
fun ProgrammeDetailsPanel(
    details: ProgrammeDetails,
    zone: ZoneId,
    onAction: (DetailAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val airing: Airing = details.airing
    val primary = remember { FocusRequester() }
    // Upcoming maps to null and listOfNotNull drops it, so an upcoming airing's meta line has only
    // the channel and the time range.
    val state = when (details.state) {
        AiringState.Live -> "Live"
        AiringState.CatchUp -> "Catch-up"
        AiringState.Upcoming -> null
        AiringState.Past -> "Ended"
    }
    // trim removes the leading space when displayNumber is null, so the channel part is just the
    // name. Example: number "7", name "News", state Live gives "7 News · start – end · Live", with
    // both times formatted in the given zone.
    val meta = listOfNotNull(
        "${details.channel.displayNumber.orEmpty()} ${details.channel.name}".trim(),
        "${TimeLabels.clock(airing.start, zone)} – ${TimeLabels.clock(airing.end, zone)}",
        state,
    ).joinToString(" · ")

    // The gradient is 0.96 alpha purple at the left edge, 0.85 at 55% of the width and transparent
    // at the right edge. The text column sits on a dark backdrop while whatever lies behind the
    // panel shows through on the right.
    Box(
        modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    0f to Purple.background.copy(alpha = 0.96f),
                    0.55f to Purple.background.copy(alpha = 0.85f),
                    1f to Color.Transparent,
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column is a fixed 720 dp wide inside the safe padding, and its children are centred
        // vertically with m spacing between them.
        Column(Modifier.fillMaxHeight().width(720.dp).padding(LotSpace.safe), verticalArrangement = Arrangement.spacedBy(LotSpace.m, Alignment.CenterVertically), horizontalAlignment = Alignment.Start) {
            Text(airing.title, style = LotType.display, color = LotSurface.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(meta, style = LotType.bodyStrong, color = LotSurface.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null description adds no Text, and the Column's spacing closes up around the
            // missing item.
            airing.description?.let { Text(it, style = LotType.body, color = LotSurface.textSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            Spacer(Modifier.height(LotSpace.s))
            Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m), verticalAlignment = Alignment.Top) {
                // Buttons follow the order of details.actions. Index 0 is both the focus target
                // and the only button drawn as primary.
                details.actions.forEachIndexed { index, action ->
                    val label = action.label()
                    // remember is keyed on onAction and the action's ordinal, so LotButton gets
                    // the same lambda across recompositions. A new onAction, or a different action
                    // at this position, creates a new lambda.
                    val cb = remember(onAction, action.ordinal) { { onAction(action) } }
                    // If actions is empty, primary is attached to no button and the request below
                    // fails inside runCatching.
                    LotButton(label, cb, Modifier.let { if (index == 0) it.focusRequester(primary) else it }, primary = index == 0)
                }
            }
        }
    }
    // The Unit key means focus is requested once, when the panel enters composition, and not again
    // when details change while it stays shown.
    LaunchedEffect(Unit) { runCatching { primary.requestFocus() } }
}
