/*
 * Shows a TV list of followed shows, or an empty state when there are none. Choosing a row stores
 * that show in local state, which opens a modal dialog holding one button per follow mode, plus
 * Unfollow and Close. Each dialog action clears that state and, except Close, passes the show to a
 * caller callback. The screen never edits the list itself, so rows change only when the caller
 * supplies new shows. Focus is requested through requestWhenReady, first on the top row and then
 * on the dialog button for the current mode.
 */
package com.ralsavia.feature.dvr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.EmptyState
import com.ralsavia.core.designsystem.GlassDialog
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.FollowMode
import com.ralsavia.core.model.FollowedShow

/** Human-readable label for a [FollowMode]. */
public fun followModeLabel(mode: FollowMode): String = when (mode) {
    // The when has no else branch, so adding a FollowMode entry stops compilation until it gets a
    // label here.
    FollowMode.Flag -> "Flag in guide"
    FollowMode.Remind -> "Remind me"
    FollowMode.Record -> "Record"
}

/**
 * Lists the followed shows. Selecting one opens a dialog to change its [FollowMode] or to
 * unfollow it.
 */
@Composable
public fun FollowedShowsScreen(
    shows: List<FollowedShow>,
    onSetMode: (FollowedShow, FollowMode) -> Unit,
    onUnfollow: (FollowedShow) -> Unit,
    modifier: Modifier = Modifier,
    channelNames: Map<ChannelId, String> = emptyMap(),
    onBrowseGuide: (() -> Unit)? = null,
) {
    // Returning early means the state, focus requester and dialog below are never composed for an
    // empty list. The action label and callback are both null when onBrowseGuide is absent.
    if (shows.isEmpty()) {
        EmptyState(
            title = "No followed shows",
            body = "Choose Follow on a programme in the guide and its future airings will be flagged here.",
            modifier = modifier,
            actionLabel = if (onBrowseGuide != null) "Browse the guide" else null,
            onAction = onBrowseGuide,
        )
        return
    }

    // The show whose options dialog is open, or null when none is.
    val open = remember { mutableStateOf<FollowedShow?>(null) }

    // Initial focus goes to the first row once it is ready to take it.
    val first = remember { FocusRequester() }
    // Keyed on Unit, so the request runs once each time the non-empty branch enters composition,
    // not on every change to shows.
    LaunchedEffect(Unit) { requestWhenReady(first) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.L),
    ) {
        Text(
            text = "Followed shows",
            color = LotSurface.textPrimary,
            style = LotType.title,
        )
        // weight(1f) gives the list the height left below the title. focusRestorer returns focus
        // to the previously focused row when focus re-enters the list.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .focusRestorer(),
            contentPadding = PaddingValues(horizontal = LotSpace.Xs, vertical = LotSpace.S),
            verticalArrangement = Arrangement.spacedBy(LotSpace.S),
        ) {
            // Keying by show key keeps each row's identity across reorders, so focus follows the
            // show rather than its position.
            items(shows, key = { it.key }) { show ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (show === shows.first()) {
                                // The check compares by reference, so only the row holding the
                                // list's first object carries the initial focus requester.
                                Modifier.focusRequester(first)
                            } else Modifier
                        ),
                ) {
                    FollowedShowItem(
                        show = show,
                        channelName = channelNames[show.channelId],
                        onClick = { open.value = show },
                    )
                }
            }
        }
    }

    // The dialog and its focus requester exist only while open holds a show.
    open.value?.let { selected ->
        // Focus starts on the button for the show's current mode.
        val dialogFocus = remember { FocusRequester() }
        // Keyed on the selected show's key, so picking another show requests focus again.
        LaunchedEffect(selected.key) { requestWhenReady(dialogFocus) }
        // Turning off the platform default width leaves the dialog's width to GlassDialog.
        Dialog(
            onDismissRequest = { open.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            GlassDialog(
                title = selected.title,
                body = "What should happen when it is on?",
            ) {
                // Buttons follow enum declaration order. For example, with mode Remind, the
                // buttons read Flag in guide, Remind me (current), Record, and focus starts on the
                // second. Choosing the current mode still calls onSetMode.
                for (mode in FollowMode.entries) {
                    val current = mode == selected.mode
                    LotButton(
                        text = if (current) "${followModeLabel(mode)} (current)" else followModeLabel(mode),
                        onClick = {
                            open.value = null
                            onSetMode(selected, mode)
                        },
                        modifier = if (current) Modifier.focusRequester(dialogFocus) else Modifier,
                        primary = current,
                    )
                }
                // As with the mode buttons, open is cleared before the callback runs.
                LotButton(
                    text = "Unfollow",
                    onClick = {
                        open.value = null
                        onUnfollow(selected)
                    },
                )
                // Close only clears open, the same as a dismiss request, and calls no callback.
                LotButton(text = "Close", onClick = { open.value = null })
            }
        }
    }
}
