/*
 * Shows a TV form for adding a playlist: a row of pills picks the source type, and the fields
 * below change with that choice. All field values are held as local remembered state, and `build`
 * packs the current type's fields into a `PlaylistForm`. `submit` runs that form's `validate` and
 * hands only a form it accepts to `onSubmit`. For the local-file type, a flag swaps the whole
 * screen for a `FileBrowser`; picking a file stores its imported path and returns to the form.
 * `TwoColumns` lays out each type's fields in two equal columns.
 */
package com.ralsavia.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text as TvText
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotButtonBase
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import java.io.File
import java.io.IOException

/**
 * Add a playlist from the TV. The form follows the selected source type.
 */
@Composable
fun AddPlaylistScreen(
    onSubmit: (PlaylistForm) -> Unit,
    onPhoneSetup: () -> Unit,
    onCancel: () -> Unit,
    error: String?,
    modifier: Modifier = Modifier,
    /** Starting points for the local-file browser. */
    fileRoots: List<File> = emptyList(),
) {
    val context = LocalContext.current
    // While true, the screen shows only the file browser. All state is declared above the early
    // return, so typed values survive a trip to the browser and back.
    var browsing by remember { mutableStateOf(false) }
    // Holds the path returned by `LocalPlaylists.import`, not the picked file's own path. It stays
    // empty until a file is imported, and `build` passes it on as is.
    var pickedPath by remember { mutableStateOf("") }
    var pickedName by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(PlaylistType.Xtream) }
    var name by remember { mutableStateOf("") }
    // One URL value is shared by the Xtream, M3U and Stalker forms, so text typed under one type
    // is still there after switching to another.
    var url by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var epgUrl by remember { mutableStateOf("") }
    var mac by remember { mutableStateOf("") }
    // A message from the screen's own checks. It is shown instead of the caller's `error` whenever
    // both are set.
    var localError by remember { mutableStateOf<String?>(null) }
    // Creates one `FocusRequester` per source type once, so each pill keeps the same requester
    // across recompositions.
    val pillFocus = remember { PlaylistType.entries.associateWith { FocusRequester() } }

    if (browsing) {
        FileBrowser(
            roots = fileRoots,
            extensions = setOf("m3u", "m3u8"),
            onPick = { file ->
                // The file is copied into the app rather than referenced.
                try {
                    // If the import throws, `pickedPath` and `pickedName` keep their earlier
                    // values. Only the error message changes.
                    pickedPath = LocalPlaylists.import(context, file).path
                    pickedName = file.name
                    // Fills an empty name from the file, so "news.m3u" gives "news". A name the
                    // user has already typed is kept.
                    if (name.isBlank()) name = file.nameWithoutExtension
                    localError = null
                } catch (e: IOException) {
                    localError = "That file couldn't be read."
                }
                browsing = false
            },
            onCancel = { browsing = false },
            modifier = modifier.padding(LotSpace.safe),
        )
        // Nothing below runs while browsing, including the focus effect.
        return
    }

    // Move focus to the pill of the selected source type.
    LaunchedEffect(browsing) {
        // Keyed on `browsing`, the effect runs on first display and again each time the form comes
        // back from the browser, returning focus to the selected pill. `runCatching` swallows any
        // exception `requestFocus` throws, for example when the pill's requester is not attached
        // yet.
        runCatching { pillFocus.getValue(type).requestFocus() }
    }

    // Reads the current field state at call time. Text fields are trimmed, but the password is
    // passed exactly as typed, so its spaces are kept.
    fun build(): PlaylistForm = when (type) {
        PlaylistType.Xtream -> PlaylistForm.Xtream(
            name = name.trim(),
            serverUrl = url.trim(),
            username = username.trim(),
            password = password,
        )
        PlaylistType.M3u -> PlaylistForm.M3u(
            name = name.trim(),
            playlistUrl = url.trim(),
            epgUrl = epgUrl.trim(),
        )
        // Sends `pickedPath` even when it is empty. Whether that is accepted is left to
        // `validate`.
        PlaylistType.LocalFile -> PlaylistForm.LocalFile(
            name = name.trim(),
            path = pickedPath,
        )
        PlaylistType.Stalker -> PlaylistForm.Stalker(
            name = name.trim(),
            portalUrl = url.trim(),
            mac = mac.trim(),
        )
    }

    // Used by both the main button and the last field of each form, so the two paths behave the
    // same.
    fun submit() {
        val form = build()
        // A null result means the form passed. Any other value is shown as the error and blocks
        // `onSubmit`.
        localError = form.validate()
        if (localError == null) onSubmit(form)
    }

    Column(
        modifier = modifier.fillMaxSize().padding(LotSpace.safe),
        verticalArrangement = Arrangement.spacedBy(LotSpace.l),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(LotSpace.xs)) {
            TvText("Add playlist", color = LotSurface.textPrimary, style = LotType.title)
            TvText(
                "Your login never leaves this device.",
                color = LotSurface.textSecondary,
                style = LotType.body,
            )
        }

        // All source types sit visible as pills.
        Row(
            horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            verticalAlignment = Alignment.Top,
        ) {
            // One pill per `PlaylistType` entry, in declaration order. Clicking a pill switches
            // the form and clears only the local error.
            PlaylistType.entries.forEach { option ->
                LotButtonBase(
                    onClick = { type = option; localError = null },
                    modifier = Modifier.focusRequester(pillFocus.getValue(option)),
                    primary = option == type,
                ) { TvText(option.label, style = LotType.label) }
            }
        }

        // A weight with `fill = false` lets the fields take at most the remaining height and
        // scroll within it, so the button row below stays on screen.
        Column(
            modifier = Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) {
            // Each branch puts `isLast` and `submit` on its final field, so finishing that field
            // can submit the form.
            when (type) {
                PlaylistType.Xtream -> TwoColumns(
                    left = {
                        LabelledField("Name", name, { name = it }, placeholder = "Living room")
                        LabelledField(
                            "Server URL", url, { url = it }, keyboard = KeyboardType.Uri,
                            placeholder = "http://example.com:8080",
                        )
                    },
                    right = {
                        LabelledField("Username", username, { username = it })
                        LabelledField(
                            "Password", password, { password = it }, secret = true,
                            isLast = true, submit = ::submit,
                        )
                    },
                )

                PlaylistType.M3u -> TwoColumns(
                    left = {
                        LabelledField("Name", name, { name = it }, placeholder = "Living room")
                        LabelledField(
                            "Playlist URL", url, { url = it }, keyboard = KeyboardType.Uri,
                            placeholder = "http://example.com/list.m3u",
                        )
                    },
                    right = {
                        LabelledField(
                            "EPG URL (optional)", epgUrl, { epgUrl = it }, keyboard = KeyboardType.Uri,
                            isLast = true, submit = ::submit,
                        )
                    },
                )

                // The local-file form has only a name field. The file itself comes from the
                // browser, reached through the button on the right.
                PlaylistType.LocalFile -> TwoColumns(
                    left = {
                        LabelledField(
                            "Name", name, { name = it }, placeholder = "Living room",
                            isLast = true, submit = ::submit,
                        )
                    },
                    right = {
                        TvText(
                            if (pickedName.isEmpty()) "No file chosen yet." else "Chosen: $pickedName",
                            color = LotSurface.textSecondary,
                            style = LotType.body,
                        )
                        LotButton(
                            if (pickedName.isEmpty()) "Choose file" else "Choose a different file",
                            onClick = { browsing = true },
                        )
                        TvText(
                            "The file is copied into the app, so it keeps working if you unplug the drive.",
                            color = LotSurface.textSecondary,
                            style = LotType.label,
                        )
                    },
                )

                PlaylistType.Stalker -> TwoColumns(
                    left = {
                        LabelledField("Name", name, { name = it }, placeholder = "Living room")
                        LabelledField(
                            "Portal URL", url, { url = it }, keyboard = KeyboardType.Uri,
                            placeholder = "http://example.com/c/",
                        )
                    },
                    right = {
                        LabelledField(
                            "MAC address", mac, { mac = it }, placeholder = "00:1A:79:12:34:56",
                            isLast = true, submit = ::submit,
                        )
                    },
                )
            }

            (localError ?: error)?.let { message ->
                TvText(message, color = MaterialTheme.colorScheme.error, style = LotType.body)
            }
        }

        // The three buttons use fixed widths of 220, 300 and 140 dp rather than sizing to their
        // labels.
        Row(
            horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            verticalAlignment = Alignment.Top,
        ) {
            LotButton("Add playlist", onClick = ::submit, modifier = Modifier.width(220.dp), primary = true)
            LotButton(
                "Set up from your phone", onPhoneSetup,
                modifier = Modifier.width(300.dp),
            )
            LotButton("Cancel", onCancel, modifier = Modifier.width(140.dp))
        }
    }
}

/**
 * Splits the fields across two equal-width columns.
 */
@Composable
private fun TwoColumns(
    left: @Composable ColumnScope.() -> Unit,
    right: @Composable ColumnScope.() -> Unit,
) {
    // The `xl` gap is taken out first, then both columns get weight 1f, so they split the
    // remaining width evenly.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(LotSpace.xl),
        verticalAlignment = Alignment.Top,
    ) {
        // Each column gives its content a `ColumnScope`, so the caller's lambdas can use column
        // modifiers.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) { left() }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) { right() }
    }
}
