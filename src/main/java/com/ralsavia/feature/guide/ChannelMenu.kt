/*
 * ChannelMenu shows a full-screen dialog with a scrim behind a side panel at the right edge. The
 * panel holds the channel label and a column of action rows. Watch, the favorite toggle and Close
 * always appear, while Record, schedule, info and lock rows appear only when their callbacks are
 * non-null. Every action except Close runs onDismiss before its own callback. A launched effect
 * moves focus onto the Watch row once the dialog content can take it.
 */
package com.ralsavia.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.GlassPanel
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.Channel

/**
 * Contextual channel menu. Optional actions only get a row when they are
 * supplied; the base actions are always shown.
 */
@Composable
fun ChannelMenu(
    channel: Channel,
    isFavorite: Boolean,
    isLocked: Boolean,
    onWatch: () -> Unit,
    onFavorite: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onRecord: (() -> Unit)? = null,
    onSchedule: (() -> Unit)? = null,
    onInfo: (() -> Unit)? = null,
    onLock: (() -> Unit)? = null,
) {
    // Kept across recompositions so the retry loop and the Watch row's modifier share one
    // requester.
    val firstRow = remember { FocusRequester() }
    // Retry focusing the first action for a few frames until the dialog
    // content is attached.
    LaunchedEffect(Unit) {
        // Tries at most 12 times, once per frame. runCatching counts a thrown exception as a
        // failed attempt, and the effect ends at the first call that does not throw. If all 12
        // attempts throw, the effect gives up and focus stays wherever the dialog put it.
        repeat(12) {
            if (runCatching { firstRow.requestFocus() }.isSuccess) return@LaunchedEffect
            // Suspends until the next frame so the next attempt runs after another layout pass.
            withFrameNanos { }
        }
    }

    // Full-screen so the content behind the menu is dimmed.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        // The caller's modifier goes on this full-window layer, so it shapes the scrim area rather
        // than the panel.
        Box(
            modifier =
                modifier
                    .fillMaxSize()
                    .background(LotSurface.scrim),
            contentAlignment = Alignment.TopStart,
        ) {
            // padding is applied before width, so the 420dp width is measured inside the safe
            // inset.
            GlassPanel(
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(LotSpace.safe)
                        .fillMaxHeight()
                        .width(420.dp),
            ) {
                // Long labels are cut to two lines with an ellipsis.
                Text(
                    text = channelLabel(channel.displayNumber, channel.name),
                    style = LotType.title,
                    color = LotSurface.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // focusRestorer sends focus back to the last focused row when focus returns to
                // this column.
                Column(
                    verticalArrangement = Arrangement.spacedBy(LotSpace.s),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.focusRestorer(),
                ) {
                    // Dismiss the menu first, then start watching.
                    val watch = remember(onDismiss, onWatch) { { onDismiss(); onWatch() } }
                    // Only this row is marked primary and carries firstRow, so it is the one the
                    // launched effect focuses.
                    MenuRow("Watch", watch, Modifier.focusRequester(firstRow), primary = true)
                    // Each wired action closes the modal first, then runs.
                    onRecord?.let { record ->
                        val action = remember(onDismiss, record) { { onDismiss(); record() } }
                        // remember is keyed on both lambdas, so the wrapper is rebuilt whenever
                        // either callback changes.
                        MenuRow("Record", action)
                    }
                    // Only the label depends on isFavorite; the same onFavorite runs in both
                    // states.
                    MenuRow(
                        if (isFavorite) "Remove from Favorites" else "Add to Favorites",
                        remember(onDismiss, onFavorite) { { onDismiss(); onFavorite() } },
                    )
                    onSchedule?.let { schedule ->
                        val action = remember(onDismiss, schedule) { { onDismiss(); schedule() } }
                        MenuRow("Channel schedule", action)
                    }
                    onInfo?.let { info ->
                        val action = remember(onDismiss, info) { { onDismiss(); info() } }
                        MenuRow("Programme info", action)
                    }
                    onLock?.let { lock ->
                        val action = remember(onDismiss, lock) { { onDismiss(); lock() } }
                        // Like the favorite row, isLocked changes only the text and not the
                        // action.
                        MenuRow(if (isLocked) "Unlock channel" else "Lock channel", action)
                    }
                    // onDismiss is passed as-is, so closing does not call it twice.
                    MenuRow("Close", onDismiss)
                }
            }
        }
    }
}

/**
 * Wraps LotButton at a fixed 372dp width so every row lines up. The caller's modifier comes before
 * that width.
 */
@Composable
private fun MenuRow(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    LotButton(text, onClick, modifier.width(372.dp), primary)
}
