/*
 * Shows a modal dialog for one airing, with three full-width buttons that only hand the choice
 * back through callbacks, so the caller decides what recording or cancelling does. The body line
 * is built from the channel and the airing's start and end clock times in the given zone. Focus
 * goes to the record-once button when the dialog first appears.
 */
package com.ralsavia.feature.dvr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralsavia.core.designsystem.GlassDialog
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.TimeLabels
import java.time.ZoneId

/**
 * Offers to record an airing once or as a series. It names the channel and time so the station
 * is unmistakable.
 */
@Composable
fun RecordDialog(
    airing: Airing,
    channel: Channel,
    onRecordOnce: () -> Unit,
    onRecordSeries: () -> Unit,
    onCancel: () -> Unit,
    zone: ZoneId = ZoneId.systemDefault()
) {
    val focus = remember { FocusRequester() }
    // LaunchedEffect keyed on Unit runs once on first composition, and any failure of the focus
    // request is ignored rather than thrown.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // listOfNotNull drops a missing number or name, so a channel with number "7.1" and name "News"
    // reads "7.1 News", and one without a number reads "News".
    val channelLabel = listOfNotNull(channel.displayNumber, channel.name).joinToString(" ")
    val whenLine = "$channelLabel · ${TimeLabels.clock(airing.start, zone)} – ${TimeLabels.clock(airing.end, zone)}"
    // Dismissing the dialog, for example with Back, calls onCancel just like the Cancel button;
    // the platform default width is turned off so GlassDialog sets its own width.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        GlassDialog(title = airing.title, body = whenLine) {
            // Attaching the requester here makes this the button that the launch effect focuses.
            LotButton("Record this programme", onRecordOnce,
                Modifier.fillMaxWidth().focusRequester(focus), primary = true)
            LotButton("Record series", onRecordSeries, Modifier.fillMaxWidth())
            LotButton("Cancel", onCancel, Modifier.fillMaxWidth())
        }
    }
}
