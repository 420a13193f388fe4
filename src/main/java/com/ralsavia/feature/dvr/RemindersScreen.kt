package com.ralsavia.feature.dvr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.EmptyState
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.Reminder

/**
 * The reminders list. A flat [LazyColumn] of reminders in the order given,
 * keyed by airing id. With no reminders, an empty state is shown instead.
 */
@Composable
fun RemindersScreen(
    reminders: List<Reminder>,
    onDelete: (Reminder) -> Unit,
    modifier: Modifier = Modifier,
    channelNames: Map<ChannelId, String> = emptyMap(),
    /** Offered as a recovery action on the empty state. */
    onBrowseGuide: (() -> Unit)? = null,
) {
    if (reminders.isEmpty()) {
        EmptyState(
            title = "No reminders",
            body = "Choose Remind me on a programme in the guide and it will appear here.",
            modifier = modifier,
            actionLabel = if (onBrowseGuide != null) "Browse the guide" else null,
            onAction = onBrowseGuide,
        )
        // Returning here keeps the requester and its effect out of composition while the list is
        // empty, so the effect runs again each time the list goes from empty to non-empty.
        return
    }
    // A single requester is handed to every row.
    val focusRequester = remember { FocusRequester() }
    // Move focus into the list once it is ready; `focusRestorer` brings it
    // back to the last focused card when the list is re-entered.
    LaunchedEffect(Unit) { requestWhenReady(focusRequester) }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.L),
    ) {
        Text("Reminders", style = LotType.title, color = LotSurface.textPrimary)
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(LotSpace.S),
            modifier = Modifier.fillMaxWidth().focusRestorer(),
        ) {
            // Keys must be unique: Compose rejects two reminders with the same airing id. Keying
            // by id keeps each row's state with its own reminder when a row above it is deleted.
            items(reminders, key = { it.airingId }) { r ->
                ReminderRow(r, channelNames, { onDelete(r) }, focusRequester)
            }
        }
    }
}
