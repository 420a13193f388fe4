package com.ralsavia.feature.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.EmptyState
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.TimeLabels
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Local search over channel name/number and programme titles via [Browse].
 * The top field takes D-pad focus as soon as the screen opens (explicit
 * [FocusRequester]), so you can type with the on-screen keyboard immediately.
 *
 * Idle with no history shows a hint naming what to type; a typed query with
 * no hits shows a No-results empty state; idle with history lists recent
 * searches; otherwise channel and programme hits are shown side by side.
 */
@Composable
fun SearchScreen(
    channels: List<Channel>,
    schedules: Map<ChannelId, List<Airing>>,
    now: Instant,
    zone: ZoneId,
    onChannel: (Channel) -> Unit,
    onProgramme: (Airing) -> Unit,
    modifier: Modifier = Modifier,
    history: List<String> = emptyList(),
    onQuery: (String) -> Unit = {},
) {
    var query by remember { mutableStateOf("") }
    // Drives the field's own focus styling. The border is 0 dp and transparent while unfocused, so
    // the field does not shift when focus arrives.
    var fieldFocused by remember { mutableStateOf(false) }
    val palette = LocalGuideColors.current
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Both searches also run while idle. Their results are only shown once searching is true.
    // Channel hits are capped at 20.
    val channelHits =
        remember(query, channels) { Browse.searchChannels(query, channels).take(20) }
    val programmeHits =
        remember(query, schedules, now) { Browse.searchProgrammes(query, schedules, now, limit = 30) }
    // associateBy keeps the last channel when two share an id.
    val channelsById = remember(channels) { channels.associateBy { it.id } }

    // A whitespace-only query counts as idle, so it shows the hint or the recent searches rather
    // than No results.
    val searching = query.isNotBlank()
    val noResults = searching && channelHits.isEmpty() && programmeHits.isEmpty()

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.xl),
    ) {
        // The search action only hides the keyboard, because results already update on every
        // keystroke.
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            textStyle = LotType.headline.copy(color = LotSurface.textPrimary),
            cursorBrush = SolidColor(palette.nowLine),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Search,
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                ),
            keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .focusRequester(focusRequester)
                    .onFocusChanged { fieldFocused = it.isFocused }
                    .background(
                        if (fieldFocused) palette.focusedCell else palette.cell,
                        LotShape.card,
                    ).border(
                        BorderStroke(
                            if (fieldFocused) LotFocus.borderWidth else 0.dp,
                            if (fieldFocused) LotFocus.border else Color.Transparent,
                        ),
                        LotShape.card,
                    ).padding(horizontal = LotSpace.xl),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.fillMaxSize()) {
                    // The placeholder checks isEmpty, not isBlank. Typing only spaces hides it
                    // while the body below still shows the idle content.
                    if (query.isEmpty()) {
                        Text(
                            "Search channels and programmes",
                            color = LotSurface.textTertiary,
                            style = LotType.headline,
                        )
                    }
                    // The field is drawn after the placeholder, so the text and cursor sit on top
                    // of it in the Box.
                    inner()
                }
            },
        )

        // Branch order matters. noResults is tested first, and the history-empty case must come
        // before the plain !searching case, or the hint would never show.
        when {
            noResults ->
                EmptyState(
                    title = "No results",
                    body = "Nothing matches \"$query\". Try a channel name, a number or part of a title.",
                    modifier = Modifier.weight(1f),
                )
            !searching && history.isEmpty() ->
                // First run: name exactly what to type.
                EmptyState(
                    title = "Search the guide",
                    body = "Type a channel name, a number or a programme title.",
                    modifier = Modifier.weight(1f),
                )
            !searching ->
                // Recent searches; tap a query to re-run it (no navigation).
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(LotSpace.s),
                ) {
                    Text(
                        "Recent searches",
                        style = LotType.label,
                        color = LotSurface.textTertiary,
                    )
                    LazyColumn(
                        modifier = Modifier.focusRestorer(),
                        contentPadding = PaddingValues(LotSpace.s),
                        verticalArrangement = Arrangement.spacedBy(LotSpace.s),
                    ) {
                        // Each history string is its own item key, and LazyColumn rejects
                        // duplicate keys, so history entries must be distinct. Only the first five
                        // are listed. Tapping one sets the query, which reruns the search here
                        // without calling onQuery.
                        items(history.take(5), key = { it }) { recent ->
                            ResultRow(title = recent, subtitle = "", onClick = { query = recent })
                        }
                    }
                }
            else ->
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(LotSpace.xl),
                    verticalAlignment = Alignment.Top,
                ) {
                    ResultColumn("Channels", Modifier.weight(1f)) {
                        // onQuery runs before onChannel, so the query is recorded before
                        // navigation leaves the screen. Pressing Search on the keyboard never
                        // records it.
                        items(channelHits, key = { it.id.value }) { channel ->
                            ResultRow(
                                title = "${channel.displayNumber.orEmpty()}  ${channel.name}".trim(),
                                subtitle = "",
                                onClick = { onQuery(query); onChannel(channel) },
                            )
                        }
                    }
                    ResultColumn("Programmes", Modifier.weight(1f)) {
                        // If an airing's channel is missing from channelsById, its number and name
                        // become empty strings, leaving a subtitle such as "  · " plus the time
                        // label.
                        items(programmeHits, key = { it.id }) { airing ->
                            ResultRow(
                                title = airing.title,
                                subtitle = "${channelsById[airing.channelId]?.displayNumber ?: ""} ${channelsById[airing.channelId]?.name ?: ""} · ${airing.start.toGuideLabel(zone)}",
                                onClick = { onQuery(query); onProgramme(airing) },
                            )
                        }
                    }
                }
        }
    }

    // Request initial focus once; ignore the failure if the field isn't attached yet.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a node. runCatching drops
        // that failure, so the field may stay unfocused on that pass.
        runCatching { focusRequester.requestFocus() }
    }
}

/** Day and clock time in [zone], e.g. "Wed 9 Dec 8:10 PM". */
private fun Instant.toGuideLabel(zone: ZoneId): String =
    "${DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH).format(atZone(zone))} ${TimeLabels.clock(this, zone)}"

@Composable
private fun ResultColumn(title: String, modifier: Modifier, content: LazyListScope.() -> Unit) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(LotSpace.s)) {
        Text(title, style = LotType.label, color = LotSurface.textTertiary)
        // focusRestorer sends focus back to the last focused row when D-pad focus re-enters this
        // list, rather than to the first row.
        LazyColumn(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(LotSpace.s),
            verticalArrangement = Arrangement.spacedBy(LotSpace.s),
            content = content,
        )
    }
}

@Composable
private fun ResultRow(title: String, subtitle: String, onClick: () -> Unit) {
    val palette = LocalGuideColors.current
    // The fixed 64 dp height matches the search field. The title is clipped to one line with an
    // ellipsis.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(64.dp),
        shape = ClickableSurfaceDefaults.shape(LotShape.card),
        colors =
            ClickableSurfaceDefaults.colors(
                containerColor = palette.cell,
                contentColor = LotSurface.textPrimary,
                focusedContainerColor = palette.focusedCell,
                focusedContentColor = Color.White,
            ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
        border =
            ClickableSurfaceDefaults.border(
                border = Border.None,
                focusedBorder =
                    Border(
                        border = BorderStroke(LotFocus.borderWidth, LotFocus.border),
                        shape = LotShape.card,
                    ),
            ),
        glow =
            ClickableSurfaceDefaults.glow(
                focusedGlow = Glow(LotFocus.glow, LotFocus.glowElevation),
            ),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = LotSpace.l),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(title, style = LotType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle is omitted, leaving the title centred alone. Recent searches and
            // channel hits pass "".
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    style = LotType.label,
                    color = LotSurface.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
