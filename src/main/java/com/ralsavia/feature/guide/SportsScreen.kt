/*
 * Shows a focusable TV list of sports events, or an empty state when there are none. SportsScreen
 * gives the first row a shared FocusRequester. A launched effect keyed on that row's airing id
 * moves focus to it when the screen first shows and again whenever a different event heads the
 * list. SportsEventRow draws each event as a row with one combined headline string and separate
 * texts and badges. Row clicks and the optional actions go back to the caller through callbacks.
 */
package com.ralsavia.feature.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.EmptyState
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.SportsEvent
import com.ralsavia.core.model.TimeLabels
import java.time.Instant
import java.time.ZoneId

/**
 * The Sports section: live games and matches in the next two days.
 */
@Composable
fun SportsScreen(
    events: List<SportsEvent>,
    now: Instant,
    zone: ZoneId,
    onSelect: (SportsEvent) -> Unit,
    modifier: Modifier = Modifier,
    onManageTeams: (() -> Unit)? = null,
    // Deep-link to the full Guide for when the curated look-ahead is empty.
    onBrowseGuide: (() -> Unit)? = null,
) {
    // An empty list returns before the focus effect and list are set up, and the empty state
    // offers its action only when onBrowseGuide is supplied.
    if (events.isEmpty()) {
        EmptyState(
            title = "No sports on right now",
            body = "Live games and matches in the next two days will show here.",
            modifier = modifier,
            actionLabel = if (onBrowseGuide != null) "Browse the guide" else null,
            onAction = onBrowseGuide,
        )
        return
    }
    val focusRequester = remember { FocusRequester() }
    val firstFocusKey = events.firstOrNull()?.airing?.id
    // Try to focus the first row, waiting a frame between attempts, up to 12 times.
    LaunchedEffect(firstFocusKey) {
        // requestFocus throws while the requester is not yet attached to a laid-out node, so a
        // throw counts as a failed attempt and the loop waits one frame before retrying. After 12
        // failures it stops without focusing anything.
        repeat(12) {
            val focused = runCatching { focusRequester.requestFocus() }.isSuccess
            if (focused) return@LaunchedEffect
            withFrameNanos {}
        }
    }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.l),
    ) {
        Text("Sports", style = LotType.title, color = LotSurface.textPrimary)
        // The weight lets the list take only the height left by the title and button, so the
        // button stays on screen. focusRestorer sends focus back to the last focused row when
        // focus re-enters the list.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .focusRestorer(),
            verticalArrangement = Arrangement.spacedBy(LotSpace.s),
            contentPadding = PaddingValues(vertical = LotSpace.s),
        ) {
            // Joining the airing and channel ids keeps the same airing on two channels apart, for
            // example airing a1 on channel c7 gives the key a1|c7.
            items(events, key = { it.airing.id + "|" + it.channel.id }) { event ->
                SportsEventRow(
                    event = event,
                    zone = zone,
                    onClick = { onSelect(event) },
                    modifier = if (event == events.first()) Modifier.focusRequester(focusRequester) else Modifier,
                )
            }
        }
        if (onManageTeams != null) LotButton("Favorite teams", onClick = onManageTeams)
    }
}

/** One event: start time, title and channel, with LIVE and the matched favourite team as badges. */
@Composable
private fun SportsEventRow(
    event: SportsEvent,
    zone: ZoneId,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val time = TimeLabels.clock(event.airing.start, zone)
    val channel = channelLabel(event.channel.displayNumber, event.channel.name)
    // listOfNotNull drops the live part for events that aren't live. A live event titled Final at
    // time t on channel c reads "Final. t. c. live", and the same event not live reads "Final. t.
    // c".
    ListRow(
        onClick = onClick,
        headline = listOfNotNull(event.airing.title, time, channel, "live".takeIf { event.live }).joinToString(". "),
        modifier = modifier,
    ) {
        // The fixed time width keeps titles lined up across rows, while the weighted title takes
        // the remaining width and ends in an ellipsis when too long.
        Text(time, style = LotType.label, color = LotSurface.textSecondary, maxLines = 1, modifier = Modifier.width(96.dp))
        Text(event.airing.title, style = LotType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text(channel, style = LotType.label, color = LotSurface.textSecondary, maxLines = 1)
        // The favourite team badge always comes before the LIVE badge.
        event.favourite?.let { Badge(it) }
        if (event.live) Badge("LIVE", emphasized = true)
    }
}
