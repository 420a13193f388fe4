package com.ralsavia.feature.dvr

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.FollowedShow
import com.ralsavia.core.model.Reminder

/** A recording tile of the hub's grids: status badge (accent while live), title and detail line. */
@Composable
internal fun LotGridItem(
    item: Any,
    title: String,
    subtitle: String,
    badgeText: String,
    isLive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) = DvrCard(badgeText, title, subtitle, isLive, onClick, modifier.fillMaxWidth().height(160.dp))

/** A full-width row with the same parts as [LotGridItem]. */
@Composable
internal fun LotListItem(
    item: Any,
    primary: String,
    secondary: String,
    badgeText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) = DvrCard(badgeText, primary, secondary, live = false, onClick, modifier.fillMaxWidth())

/** A followed show: its mode as the badge, then the title and its channel (or any channel). */
@Composable
internal fun FollowedShowItem(show: FollowedShow, channelName: String?, onClick: () -> Unit) =
    LotListItem(show, show.title, channelName ?: "Any channel", followModeLabel(show.mode), onClick)

/** A reminder: title, channel and start time, and a Delete button that takes the list's focus. */
@Composable
internal fun ReminderRow(
    reminder: Reminder,
    channelNames: Map<ChannelId, String>,
    onDelete: () -> Unit,
    focusRequester: FocusRequester,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.l), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(reminder.title, style = LotType.headline, color = LotSurface.textPrimary, maxLines = 1)
            Text(
                "${channelNames[reminder.channelId] ?: reminder.channelId.value} · ${formatWhen(reminder.start)}",
                style = LotType.label,
                color = LotSurface.textSecondary,
            )
        }
        LotButton("Delete", onDelete, Modifier.focusRequester(focusRequester))
    }
}

@Composable
private fun DvrCard(badge: String, title: String, detail: String, live: Boolean, onClick: () -> Unit, modifier: Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(LotShape.card),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = LotSurface.glass,
            contentColor = LotSurface.textPrimary,
            focusedContainerColor = Purple.focused,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(LotFocus.borderWidth, LotFocus.border), shape = LotShape.card),
        ),
    ) {
        Column(Modifier.padding(LotSpace.l), verticalArrangement = Arrangement.spacedBy(LotSpace.xs)) {
            Text(badge, style = LotType.label, color = if (live) LotFocus.border else LotSurface.textSecondary, maxLines = 1)
            Text(title, style = LotType.headline, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(detail, style = LotType.label, color = LotSurface.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
