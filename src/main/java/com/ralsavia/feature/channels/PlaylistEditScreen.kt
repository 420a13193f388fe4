/*
 * A TV Compose screen that edits one playlist and reports the result through callbacks rather than
 * saving it itself. Each field is copied from the parameters into local state once, changed by the
 * text fields, steppers and choice row, and turned into a PlaylistEdit only when Save is pressed.
 * The connection kind decides which credential rows appear and whether their values reach the edit
 * at all. Delete opens a confirmation dialog, and Stepper and ChoiceRow are the private row
 * layouts the form uses.
 */
package com.ralsavia.feature.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.ingest.CatchupType
import com.ralsavia.core.ingest.SourceOptions

/** `+1 h` / `0 h` / `-1 h`, so the sign is always shown for a positive value. */
fun hoursLabel(h: Int): String = "${if (h > 0) "+" else ""}$h h"

/**
 * Edit one playlist: name, where it connects, the guide, and how its catch-up
 * archive lines up.
 *
 * Takes plain values and hands back a [PlaylistEdit].
 *
 * The password field always starts empty and stays optional: a blank one is
 * sent back as absent, so the saved credential is kept.
 */
@Composable
internal fun PlaylistEditScreen(
    name: String,
    server: String,
    username: String?,
    epgUrls: List<String>,
    timeShiftHours: Int,
    catchupOffsetHours: Int,
    catchupType: CatchupType,
    onSave: (PlaylistEdit) -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    /** The playlist's connection kind, which decides which credential fields are shown. */
    kind: String? = "xtream",
    /** The last rejected save, if any. */
    error: String? = null,
) {
    // remember has no keys, so these values are taken from the parameters only on first
    // composition, and later parameter changes do not reset text the user is editing.
    var nameText by remember { mutableStateOf(name) }
    var serverText by remember { mutableStateOf(server) }
    // The username is prefilled; the password never is.
    var userText by remember { mutableStateOf(username.orEmpty()) }
    var passwordText by remember { mutableStateOf("") }
    // Blank rows are working space for "another EPG", dropped on save.
    val epg = remember { mutableStateListOf<String>().apply { addAll(epgUrls.ifEmpty { listOf("") }) } }
    // The incoming value passes through the same clamp as each stepper press, so the start value
    // and stepped values stay in one range.
    var shift by remember { mutableStateOf(SourceOptions.clampHours(timeShiftHours)) }
    var offset by remember { mutableStateOf(SourceOptions.clampHours(catchupOffsetHours)) }
    var type by remember { mutableStateOf(catchupType) }
    // When true, the delete confirmation dialog below is composed; Keep, Delete and dismiss all
    // set it back to false.
    var confirmDelete by remember { mutableStateOf(false) }

    // Only an xtream playlist shows a username, so a null or unknown kind shows neither credential
    // row; "stalker" has no username but does have a secret.
    val hasLogin = kind == "xtream"

    // Which credential the secret is: a Stalker portal takes its device MAC
    // rather than a password.
    val hasSecret = kind == "xtream" || kind == "stalker"

    Column(
        modifier = modifier.fillMaxSize().background(LotSurface.background).padding(LotSpace.safe),
        verticalArrangement = Arrangement.spacedBy(LotSpace.m),
    ) {
        Text("Edit playlist", style = LotType.title, color = LotSurface.textPrimary)
        // Show the last rejected save above the form.
        if (error != null) {
            Text(
                error,
                style = LotType.body,
                color = androidx.tv.material3.MaterialTheme.colorScheme.error,
            )
        }

        // weight(1f) gives the list the height left over after the title and error, so the button
        // row below stays on screen however long the form grows.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().focusRestorer(),
            contentPadding = PaddingValues(LotSpace.xs),
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) {
            item {
                LabelledField(
                    // The name takes the cursor when the screen opens.
                    "Name", nameText, { nameText = it }, autoFocus = true,
                )
            }
            // The same server text is used for both kinds; only the label changes for a Stalker
            // portal.
            item {
                LabelledField(
                    if (kind == "stalker") "Portal address" else "Server address",
                    serverText,
                    { serverText = it }, keyboardType = KeyboardType.Uri,
                )
            }
            if (hasLogin) {
                item { LabelledField("Username", userText, { userText = it }) }
            }
            if (hasSecret) {
                // A secret is never prefilled, so an empty box reads as "missing".
                // Say up front that blank keeps the saved one.
                item {
                    // The MAC is left unmasked so it can be checked as it is typed; a password is
                    // masked.
                    LabelledField(
                        if (kind == "stalker") "MAC address" else "Password",
                        passwordText,
                        { passwordText = it },
                        masked = kind != "stalker",
                        hint = "Leave blank to keep the saved one",
                    )
                }
            }
            // Rows are keyed by index, which stays stable here because rows are only ever
            // appended, never removed. With no saved URLs there is one blank row labelled "EPG
            // address", and one Add gives a second row labelled "EPG address 2".
            epg.forEachIndexed { i, url ->
                item(key = "epg$i") {
                    LabelledField(
                        if (i == 0) "EPG address" else "EPG address ${i + 1}",
                        url,
                        { epg[i] = it }, keyboardType = KeyboardType.Uri,
                        hint = "https://",
                    )
                }
            }
            item {
                // Appending a blank string adds a new row; if it is left empty, Save drops it.
                LotButton("Add EPG address", onClick = { epg.add("") })
            }
            item {
                // Each press moves the value by one hour, and clampHours decides what happens at
                // either end of the range.
                Stepper(
                    "Time shift",
                    "Moves every programme of this playlist earlier or later",
                    hoursLabel(shift),
                    onMinus = { shift = SourceOptions.clampHours(shift - 1) },
                    onPlus = { shift = SourceOptions.clampHours(shift + 1) },
                )
            }
            item {
                Stepper(
                    "Catch-up offset",
                    "For archives whose clock is off from the guide",
                    hoursLabel(offset),
                    onMinus = { offset = SourceOptions.clampHours(offset - 1) },
                    onPlus = { offset = SourceOptions.clampHours(offset + 1) },
                )
            }
            item {
                // Each press moves to the next enum entry and the modulo wraps around: with three
                // entries, the third (index 2) gives (2 + 1) % 3 = 0, which is the first again.
                ChoiceRow(
                    "Catch-up type",
                    type.label,
                    onClick = { type = CatchupType.entries[(CatchupType.entries.indexOf(type) + 1) % CatchupType.entries.size] },
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m)) {
            // Names and addresses are trimmed, but the secret is not, because only a blank secret
            // is treated as absent. The username is sent only for xtream and only when it is
            // non-empty. A secret of "   " becomes null, and EPG rows ["", " x "] become ["x"].
            // The error text comes from the caller, so pressing Save does not clear it here.
            LotButton("Save", onClick = {
                onSave(
                    PlaylistEdit(
                        name = nameText.trim(),
                        server = serverText.trim(),
                        username = userText.trim().takeIf { hasLogin && it.isNotEmpty() },
                        // Null keeps the stored one.
                        password = passwordText.takeUnless { !hasSecret || it.isBlank() },
                        epgUrls = epg.map { it.trim() }.filter { it.isNotEmpty() },
                        timeShiftHours = shift,
                        catchupOffsetHours = offset,
                        catchupType = type,
                    ),
                )
            }, primary = true)
            // Cancel only calls back; none of the local edits are written anywhere.
            LotButton("Cancel", onClick = onCancel)
            // Destructive, so it asks first.
            LotButton("Delete", onClick = { confirmDelete = true })
        }
    }

    // The requester is remembered inside this branch, so a fresh one is made each time the dialog
    // opens.
    if (confirmDelete) {
        val keep = remember { FocusRequester() }
        // Keying on Unit runs this once per opening; closing the dialog removes it from
        // composition and cancels the effect.
        LaunchedEffect(Unit) { requestWhenReady(keep) }
        DialogCard(
            title = "Delete this playlist?",
            onDismiss = { confirmDelete = false },
        ) {
            Text(
                "Its channels and guide data are removed from this TV.",
                style = LotType.body,
                color = LotSurface.textSecondary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m)) {
                // "Keep" takes the cursor, so a stray press does not delete.
                LotButton("Keep", onClick = { confirmDelete = false }, primary = true, modifier = Modifier.focusRequester(keep))
                // The flag is cleared before onDelete, so the dialog has already closed whatever
                // the callback then does.
                LotButton("Delete", onClick = { confirmDelete = false; onDelete() })
            }
        }
    }
}

/** A value you nudge left and right — time shift, catch-up offset. */
@Composable
private fun Stepper(title: String, summary: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    // The row is at least 64 dp tall and has a faint card background that sets it apart from the
    // text fields.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .background(Color.White.copy(alpha = 0.05f), LotShape.card)
            .padding(horizontal = LotSpace.l, vertical = LotSpace.s),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
    ) {
        // weight(1f) makes the title and summary take up the free width, which pushes the buttons
        // and value to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = LotType.bodyStrong, color = LotSurface.textPrimary)
            Text(summary, style = LotType.label, color = LotSurface.textSecondary)
        }
        // The buttons are named by what they move, not just ±.
        LotButton(
            "-",
            onClick = onMinus,
            modifier = Modifier.semantics { contentDescription = "Decrease $title" },
        )
        // The minimum width keeps the "+" button in place when the label's width changes, for
        // example from "0 h" to "-1 h".
        Text(
            value,
            style = LotType.bodyStrong,
            color = androidx.tv.material3.MaterialTheme.colorScheme.secondary,
            modifier = Modifier.widthIn(min = 56.dp),
            textAlign = TextAlign.Center,
        )
        // As with the minus button, the accessibility name carries the title, for example
        // "Increase Time shift".
        LotButton(
            "+",
            onClick = onPlus,
            modifier = Modifier.semantics { contentDescription = "Increase $title" },
        )
    }
}

/**
 * A single focusable row that shows a title and its current value; each click calls onClick, which
 * the caller uses to move to the next choice.
 */
@Composable
private fun ChoiceRow(title: String, value: String, onClick: () -> Unit) {
    // The description is made from both parts, for example "Catch-up type: " followed by the
    // current label, so the value is read out along with the title.
    FocusRow(onClick = onClick, description = "$title: $value") {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = LotSpace.l, vertical = LotSpace.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes the free width, so the value sits at the end of the row.
            Text(title, style = LotType.bodyStrong, modifier = Modifier.weight(1f))
            Text(value, style = LotType.bodyStrong, color = androidx.tv.material3.MaterialTheme.colorScheme.secondary)
        }
    }
}
