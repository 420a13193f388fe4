package com.ralsavia.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.designsystem.Purple
import java.util.Locale

/**
 * Lists the player's audio + subtitle tracks with a pick-one-or-Off control
 * per group, read live off [Player.currentTracks]. It drives the player via
 * [Player.trackSelectionParameters].
 *
 * Every row is an explicit track index, so picking a row overrides the
 * selection for that track type with exactly that track.
 */
@Composable
fun TrackPicker(player: Player, modifier: Modifier = Modifier) {
    // Seeded from the player so the first frame already shows its tracks, and rebuilt when the
    // player instance changes. The listener below keeps this state current.
    var tracks by remember(player) { mutableStateOf(player.currentTracks) }
    var params by remember(player) { mutableStateOf(player.trackSelectionParameters) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(t: Tracks) { tracks = t }
            override fun onTrackSelectionParametersChanged(p: TrackSelectionParameters) { params = p }
        }
        player.addListener(listener)
        // Without removal, a replaced or disposed player would keep writing into state this
        // composition no longer owns.
        onDispose { player.removeListener(listener) }
    }

    val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    val text = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
    // Subtitles are "off" when the text type is disabled or nothing in those
    // groups is currently selected.
    val textOff = C.TRACK_TYPE_TEXT in params.disabledTrackTypes ||
        text.none { g -> (0 until g.length).any { g.isTrackSelected(it) } }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.S),
        horizontalAlignment = Alignment.Start,
    ) {
        Heading("Audio")
        if (audio.isEmpty()) Muted("No audio tracks")
        audio.forEachIndexed { idx, group ->
            for (ti in 0 until group.length) {
                // Tracks the device cannot decode get no row, so every row is playable.
                if (!group.isTrackSupported(ti)) continue
                val selected = group.isTrackSelected(ti)
                // The fallback is numbered by group position among audio groups, e.g. the second
                // audio group gives "Audio 2".
                PickerRow(label(group.getTrackFormat(ti), "Audio ${idx + 1}"), selected) {
                    // Builds on the player's live parameters rather than the remembered `params`,
                    // so a newer change is not overwritten. The override replaces any earlier
                    // override for the audio type, so exactly one audio track stays picked.
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, ti))
                        .build()
                }
            }
        }

        Heading("Subtitles")
        PickerRow("Off", selected = textOff) {
            // Clearing the text overrides and disabling the type together leaves no override to
            // bring subtitles back once the type is re-enabled elsewhere.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        }
        text.forEachIndexed { idx, group ->
            for (ti in 0 until group.length) {
                if (!group.isTrackSupported(ti)) continue
                // A subtitle track only shows as selected while subtitles aren't "Off".
                val selected = !textOff && group.isTrackSelected(ti)
                PickerRow(label(group.getTrackFormat(ti), "Subtitles ${idx + 1}"), selected) {
                    // Re-enabling must happen here, because a disabled text type ignores the
                    // override and nothing would be shown.
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, ti))
                        .build()
                }
            }
        }
    }
}

/** "English" / "English, 6 ch" / the caller's fallback when neither a label,
 *  a usable language tag (not the "und" undetermined tag) nor a channel count
 *  is available. An explicit [Format.label] wins over the language name. */
private fun label(f: Format, fallback: String): String {
    // A malformed tag yields a blank display name, which is dropped. The name comes from the
    // default locale, so "en" shows as "English" on an English device.
    val lang = f.language?.takeIf { it != "und" }
        ?.let { Locale.forLanguageTag(it).displayLanguage }
        ?.takeIf { it.isNotBlank() }
    // Unknown channel counts are not positive, so they are left out. For example, "en" with 6
    // channels gives "English, 6 ch", while "und" with an unknown count gives the fallback.
    val parts = listOfNotNull(
        f.label ?: lang,
        f.channelCount.takeIf { it > 0 }?.let { "$it ch" },
    )
    // With no parts, the join is empty and the fallback is used.
    return parts.joinToString(", ").ifBlank { fallback }
}

@Composable
private fun Heading(text: String) {
    Text(
        text = text,
        style = LotType.headline,
        color = LotSurface.textPrimary,
        modifier = Modifier.padding(start = LotSpace.S, top = LotSpace.S),
    )
}

@Composable
private fun Muted(text: String) {
    Text(
        text = text,
        style = LotType.body,
        color = LotSurface.textSecondary,
        modifier = Modifier.padding(start = LotSpace.S),
    )
}

/**
 * One selectable track: a [LotRow] (highlighted when [selected]),
 * with a [Purple.catchUp] check badge appended on the selected row.
 */
@Composable
private fun PickerRow(text: String, selected: Boolean, onClick: () -> Unit) {
    LotRow(onClick = onClick, selected = selected) {
        Text(
            text = text,
            style = LotType.body,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (selected) Text(text = "✓", style = LotType.bodyStrong, color = Purple.catchUp)
    }
}
