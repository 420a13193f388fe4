/*
 * Builds the Settings screen as a left rail of category buttons beside a lazy list for the chosen
 * category, filled by small LazyListScope helpers that each add one item. Rows read the passed-in
 * settings and write back a whole copy through onChange or onDvrChange. The screen's own state
 * covers only the UI: the open category, a pending pick-list, a playlist dialog and the PIN flow.
 * Pick rows don't draw their list. They hand a ChoiceSpec to an OverlayHost whose callback stores
 * it in choice, and the Box draws that dialog over the pane. The PIN flow is a small state
 * machine: Enter then Confirm sets a PIN, and guarded actions pass through Verify before the
 * stored afterVerify runs.
 */
package com.ralsavia.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.GlassDialog
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotButtonBase
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.AppSettings
import com.ralsavia.core.model.BufferSize
import com.ralsavia.core.model.ClockFormat
import com.ralsavia.core.model.DecoderMode
import com.ralsavia.core.model.DefaultGuideView
import com.ralsavia.core.model.DvrSettings
import com.ralsavia.core.model.GuideDensity
import com.ralsavia.core.model.LogoStyle
import com.ralsavia.core.model.OpenOn
import com.ralsavia.core.model.ParentalLock
import com.ralsavia.core.model.RemoteAction
import com.ralsavia.core.model.ResizeMode
import com.ralsavia.core.model.AccentColor
import kotlin.math.roundToInt

/**
 * Settings: a rail of [SettingsCategory] and the chosen category's pane. Every change is handed
 * out whole through [onChange] (app settings) or [onDvrChange] (recording settings); pick-lists
 * open over the pane through an [OverlayHost]. [drives] pairs each recording drive's path with
 * its label.
 */
@Composable
internal fun SettingsScreen(
    settings: AppSettings,
    onChange: (AppSettings) -> Unit,
    playlists: List<PlaylistRow>,
    onAddPlaylist: () -> Unit,
    onPhoneSetup: () -> Unit,
    onEditPlaylist: (String) -> Unit,
    onUpdatePlaylist: (String?) -> Unit,
    onRemovePlaylist: (String) -> Unit,
    groups: List<String>,
    checkPin: (String) -> Boolean,
    dvr: DvrSettings,
    onDvrChange: (DvrSettings) -> Unit,
    drives: List<Pair<String, String>>,
    exactAlarmsAllowed: Boolean,
    onAllowExactAlarms: () -> Unit,
    onOpenFollowed: () -> Unit,
    onOpenRules: () -> Unit,
    onBackup: () -> Unit,
    onRestore: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onOpenCrashLog: () -> Unit,
    versionName: String,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so each new entry of this screen into composition opens on Playlists
    // again.
    var category by remember { mutableStateOf(SettingsCategory.Playlists) }
    // Non-null while a pick-list is open. The host below sets it, and both an option and Cancel
    // clear it.
    var choice by remember { mutableStateOf<ChoiceSpec?>(null) }
    // Which playlist dialog is open, if any. Actions can step to ConfirmRemove, and every other
    // button clears it.
    var playlistDialog by remember { mutableStateOf<PlaylistDialog?>(null) }
    // Drives the PIN overlay: Idle hides it, Enter and Confirm choose a new PIN, and Verify checks
    // the current one before afterVerify runs.
    var pinStage by remember { mutableStateOf(PinStage.Idle) }
    // The PIN typed at Enter. Confirm compares against it, and the next pass through Enter
    // replaces it.
    var firstPin by remember { mutableStateOf("") }
    // Message drawn under the pad. It is cleared when Set PIN or guarded opens the pad and when
    // Enter accepts a PIN.
    var pinError by remember { mutableStateOf<String?>(null) }
    // What a passed Verify goes on to do: change the PIN, remove it, or lift a lock.
    var afterVerify by remember { mutableStateOf<() -> Unit>({}) }
    // Remembered once, so the host's callback writes the same choice state for the life of the
    // screen.
    val host = remember { OverlayHost { choice = it } }
    // Short alias read by every row below. Each write copies from the settings of the current
    // composition.
    val s = settings
    // With a PIN set, anything that loosens the lock asks for the PIN first.
    fun guarded(action: () -> Unit) {
        // With no lock set, the action runs at once. Otherwise it is parked in afterVerify and the
        // pad opens on Verify, so it runs only after checkPin accepts.
        if (s.parentalLock == null) return action()
        afterVerify = action
        pinError = null
        pinStage = PinStage.Verify
    }

    // Children draw in order: the rail and pane first, then whichever of the pick-list, playlist
    // dialog and PIN overlay is open, on top.
    Box(modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxSize().padding(LotSpace.safe),
            horizontalArrangement = Arrangement.spacedBy(LotSpace.xl),
        ) {
            // Fixed-width rail. The button of the open category is drawn as primary, and selecting
            // another swaps the pane's items.
            Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(LotSpace.s)) {
                Text("Settings", color = LotSurface.textPrimary, style = LotType.title)
                SettingsCategory.entries.forEach { c ->
                    LotButton(c.label, onClick = { category = c }, Modifier.fillMaxWidth(), primary = c == category)
                }
            }
            // focusRestorer returns focus to the pane's last focused row when focus comes back
            // into it, for example after an overlay closes.
            LazyColumn(
                modifier = Modifier.weight(1f).focusRestorer(),
                verticalArrangement = Arrangement.spacedBy(LotSpace.s),
            ) {
                when (category) {
                    SettingsCategory.Playlists -> {
                        // Keyed by playlist id, so each row keeps its identity when playlists are
                        // added, removed or reordered.
                        playlists.forEach { p ->
                            item(p.id) {
                                // Selecting a playlist row only opens its Actions dialog. Nothing
                                // is changed until a button there is chosen.
                                SettingRow(p.name, "${p.type} · ${p.status} · ${p.lastUpdated} · ${p.channelCount} channels") {
                                    playlistDialog = PlaylistDialog.Actions(p.id)
                                }
                            }
                        }
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m)) {
                                // Add playlist is the primary button only while the list is empty.
                                LotButton("Add playlist", onAddPlaylist, primary = playlists.isEmpty())
                                LotButton("Set up from phone", onPhoneSetup)
                                // Update all passes null to onUpdatePlaylist, where the Actions
                                // dialog's Update now passes one id. The button is hidden with no
                                // playlists.
                                if (playlists.isNotEmpty()) LotButton("Update all", { onUpdatePlaylist(null) })
                            }
                        }
                        // Custom option text: a value of 12 shows as "12 hours". Picking index i
                        // writes REFRESH_CHOICES[i] into a copy of the settings.
                        pick(host, "Update playlists every", AppSettings.REFRESH_CHOICES, s.refreshIntervalHours, { "$it hours" }) {
                            onChange(s.copy(refreshIntervalHours = it))
                        }
                    }
                    SettingsCategory.TvGuide -> {
                        pick(host, "Clock", ClockFormat.entries, s.clockFormat, { if (it == ClockFormat.Hours12) "12-hour" else "24-hour" }) {
                            onChange(s.copy(clockFormat = it))
                        }
                        pick(host, "Hours shown", AppSettings.GUIDE_HOURS_CHOICES, s.guideHoursVisible, { "$it hours" }) {
                            onChange(s.copy(guideHoursVisible = it))
                        }
                        toggle("Show channel numbers", s.showChannelNumbers) { onChange(s.copy(showChannelNumbers = it)) }
                        // No name lambda, so pick's default text applies: a space is put before
                        // each capital or digit that follows a lower-case letter, so a name like
                        // TwoWords reads "Two Words".
                        pick(host, "Logos", LogoStyle.entries, s.logoStyle) { onChange(s.copy(logoStyle = it)) }
                        pick(host, "Guide opens on", DefaultGuideView.entries, s.defaultView, { it.label }) {
                            onChange(s.copy(defaultView = it))
                        }
                        pick(host, "Row size", GuideDensity.entries, s.guideDensity) { onChange(s.copy(guideDensity = it)) }
                        toggle("Preview in the guide", s.guidePreview) { onChange(s.copy(guidePreview = it)) }
                        toggle("OK previews before tuning", s.guideOkPreviewsFirst) { onChange(s.copy(guideOkPreviewsFirst = it)) }
                        pick(host, "App opens on", OpenOn.entries, s.openOn, { if (it == OpenOn.TvGuide) "TV Guide" else "Last channel" }) {
                            onChange(s.copy(openOn = it))
                        }
                        toggle("Start when the TV turns on", s.startOnBoot) { onChange(s.copy(startOnBoot = it)) }
                        link("Rules", onOpenRules)
                    }
                    SettingsCategory.Playback -> {
                        pick(host, "Buffer", BufferSize.entries, s.bufferSize) { onChange(s.copy(bufferSize = it)) }
                        pick(host, "Decoder", DecoderMode.entries, s.decoder) { onChange(s.copy(decoder = it)) }
                        toggle("Tunnelled playback", s.tunnelledPlayback) { onChange(s.copy(tunnelledPlayback = it)) }
                        toggle("Match frame rate", s.autoFrameRate) { onChange(s.copy(autoFrameRate = it)) }
                        // Free text. Blank input is stored as null, per text() below.
                        text("External player app", s.externalPlayerPackage) { onChange(s.copy(externalPlayerPackage = it)) }
                        pick(host, "Picture size", ResizeMode.entries, s.resizeMode) { onChange(s.copy(resizeMode = it)) }
                        toggle("Playback stats", s.showStatsOverlay) { onChange(s.copy(showStatsOverlay = it)) }
                        text("Audio language", s.preferredAudioLanguage) { onChange(s.copy(preferredAudioLanguage = it)) }
                        toggle("Prefer audio description", s.preferDescribedAudio) { onChange(s.copy(preferDescribedAudio = it)) }
                        toggle("Surround passthrough", s.surroundPassthrough) { onChange(s.copy(surroundPassthrough = it)) }
                        // Stepped by 10 ms and clamped to AUDIO_DELAY_MIN..AUDIO_DELAY_MAX. Each
                        // press writes the new settings at once.
                        range("Audio delay", s.audioDelayMs, AppSettings.AUDIO_DELAY_MIN..AppSettings.AUDIO_DELAY_MAX, 10, { "$it ms" }) {
                            onChange(s.copy(audioDelayMs = it))
                        }
                        toggle("Captions", s.captionsOn) { onChange(s.copy(captionsOn = it)) }
                        text("Caption language", s.captionLanguage) { onChange(s.copy(captionLanguage = it)) }
                        toggle("Subtitles", s.subtitlesOn) { onChange(s.copy(subtitlesOn = it)) }
                        text("Subtitle language", s.preferredSubtitleLanguage) { onChange(s.copy(preferredSubtitleLanguage = it)) }
                        range("Banner time", s.bannerTimeoutSeconds, AppSettings.BANNER_SECONDS_RANGE, 1, { "$it s" }) {
                            onChange(s.copy(bannerTimeoutSeconds = it))
                        }
                        // panelOpacity is a Float but range works on Ints, so the bounds and the
                        // value are scaled to whole percent. For example, 0.85 shows as "85%", and
                        // a + press writes 86 / 100f = 0.86.
                        val opacity = (AppSettings.PANEL_OPACITY_MIN * 100).roundToInt()..(AppSettings.PANEL_OPACITY_MAX * 100).roundToInt()
                        range("Panel opacity", (s.panelOpacity * 100).roundToInt(), opacity, 1, { "$it%" }) {
                            onChange(s.copy(panelOpacity = it / 100f))
                        }
                        // A scale of 1.25 shows as "125%". The stored value is the chosen list
                        // entry itself, not the rounded percent.
                        pick(host, "Text size", AppSettings.FONT_SCALE_CHOICES, s.fontScale, { "${(it * 100).roundToInt()}%" }) {
                            onChange(s.copy(fontScale = it))
                        }
                        pick(host, "Accent colour", AccentColor.entries, s.accent) { onChange(s.copy(accent = it)) }
                        toggle("Ask before leaving the player", s.confirmOnExit) { onChange(s.copy(confirmOnExit = it)) }
                        pick(host, "Sleep timer", AppSettings.SLEEP_CHOICES, s.sleepTimerDefaultMinutes, { "$it minutes" }) {
                            onChange(s.copy(sleepTimerDefaultMinutes = it))
                        }
                    }
                    // The Channels category holds a single toggle row.
                    SettingsCategory.Channels ->
                        toggle("One entry per channel in several qualities", s.collapseQualityVariants) {
                            onChange(s.copy(collapseQualityVariants = it))
                        }
                    SettingsCategory.Recordings -> {
                        // Recording rows copy dvr and write through onDvrChange, never through
                        // onChange.
                        range("Start early", dvr.startEarlyMinutes, 0..30, 1, { "$it min" }) { onDvrChange(dvr.copy(startEarlyMinutes = it)) }
                        range("Stop late", dvr.stopLateMinutes, 0..60, 1, { "$it min" }) { onDvrChange(dvr.copy(stopLateMinutes = it)) }
                        // No show lambda, so the count appears as a bare number, stepped by 1
                        // within 1..8.
                        range("Recordings at once", dvr.maxConcurrent, 1..8) { onDvrChange(dvr.copy(maxConcurrent = it)) }
                        // The options are the drive paths, and each path's label is looked up in
                        // drives when shown.
                        val paths = drives.map { it.first }
                        // A value with no matching drive reads "Automatic". If storageRoot is not
                        // among the paths, indexOf gives -1, so no option is primary and the
                        // list's focus goes to the first option.
                        pick(host, "Recording drive", paths, dvr.storageRoot, { p -> drives.firstOrNull { it.first == p }?.second ?: "Automatic" }) {
                            onDvrChange(dvr.copy(storageRoot = it))
                        }
                        // Shown only while exact alarms are not allowed. Selecting it calls
                        // onAllowExactAlarms.
                        if (!exactAlarmsAllowed) {
                            item {
                                SettingRow("Recordings may not start on time", "Allow exact alarms", onAllowExactAlarms)
                            }
                        }
                        link("Followed shows", onOpenFollowed)
                    }
                    SettingsCategory.Parental -> {
                        // With no lock, Set PIN opens the pad straight on Enter. With one, Change
                        // PIN and Remove PIN go through guarded first.
                        if (s.parentalLock == null) {
                            link("Set PIN") { pinError = null; pinStage = PinStage.Enter }
                        } else {
                            link("Change PIN") { guarded { pinStage = PinStage.Enter } }
                            link("Remove PIN") { guarded { onChange(s.copy(parentalLock = null)) } }
                        }
                        // Turning the filter on is not guarded. Turning it off loosens the lock,
                        // so with a PIN set it asks for the PIN first.
                        toggle("Hide adult content", s.hideAdultContent) { on ->
                            if (on) onChange(s.copy(hideAdultContent = true)) else guarded { onChange(s.copy(hideAdultContent = false)) }
                        }
                        // Content is the capture-free header lambda from SettingsHeaders.
                        item(content = SettingsHeaders.lockedGroupsHeader)
                        // One toggle per group name. Locking adds the group at once, and unlocking
                        // goes through guarded.
                        groups.forEach { g ->
                            toggle(g, g in s.lockedGroups) { on ->
                                if (on) onChange(s.copy(lockedGroups = s.lockedGroups + g)) else guarded { onChange(s.copy(lockedGroups = s.lockedGroups - g)) }
                            }
                        }
                    }
                    SettingsCategory.Remote -> {
                        // One pick per remappable button name. A button missing from remoteMapping
                        // shows as None, and a pick adds or replaces that button's entry.
                        AppSettings.REMAPPABLE_BUTTONS.forEach { b ->
                            pick(host, b, RemoteAction.entries, s.remoteMapping[b] ?: RemoteAction.None) {
                                onChange(s.copy(remoteMapping = s.remoteMapping + (b to it)))
                            }
                        }
                        pick(host, "Long press OK", RemoteAction.entries, s.longPressOkAction) { onChange(s.copy(longPressOkAction = it)) }
                    }
                    SettingsCategory.Backup -> {
                        link("Back up to this device", onBackup)
                        link("Restore from this device", onRestore)
                    }
                    SettingsCategory.About -> {
                        item { Text("Version $versionName", color = LotSurface.textSecondary, style = LotType.body) }
                        toggle("Check for updates", s.updateCheck) { onChange(s.copy(updateCheck = it)) }
                        link("Check for update now", onCheckForUpdate)
                        link("Crash log", onOpenCrashLog)
                    }
                }
            }
        }

        // Each overlay takes focus on open, on the current option or the first button, best effort.
        val overlayFocus = remember { FocusRequester() }
        // Draws the list that pick() handed to the host. The option at spec.selected gets the
        // shared focus requester.
        choice?.let { spec ->
            GlassDialog(spec.title) {
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(LotSpace.s)) {
                    itemsIndexed(spec.options) { i, option ->
                        val focus = if (i == spec.selected.coerceAtLeast(0)) Modifier.focusRequester(overlayFocus) else Modifier
                        // Choosing closes the list first, then hands the index back to the row's
                        // set lambda.
                        LotButton(option, { choice = null; spec.onPick(i) }, Modifier.fillMaxWidth().then(focus), primary = i == spec.selected)
                    }
                }
                LotButton("Cancel", { choice = null })
            }
            // Keyed on spec, so each newly opened list asks for focus once. requestFocus can throw
            // when the requester isn't attached, and runCatching absorbs that.
            LaunchedEffect(spec) { runCatching { overlayFocus.requestFocus() } }
        }

        // The dialog holds only a playlist id. The name is looked up in playlists and is empty if
        // that playlist is no longer listed.
        playlistDialog?.let { d ->
            val name = playlists.firstOrNull { it.id == d.id }?.name.orEmpty()
            when (d) {
                is PlaylistDialog.Actions -> GlassDialog(name) {
                    // Each dialog's first button holds the shared overlayFocus requester, so focus
                    // lands there when the dialog opens.
                    LotButton("Update now", { playlistDialog = null; onUpdatePlaylist(d.id) }, Modifier.focusRequester(overlayFocus), primary = true)
                    LotButton("Edit", { playlistDialog = null; onEditPlaylist(d.id) })
                    // Remove only swaps in the confirmation dialog. The playlist is removed from
                    // that dialog's first button.
                    LotButton("Remove", { playlistDialog = PlaylistDialog.ConfirmRemove(d.id) })
                    LotButton("Cancel", { playlistDialog = null })
                }
                is PlaylistDialog.ConfirmRemove -> GlassDialog("Remove $name?", body = "Its channels and guide leave the app.") {
                    LotButton("Remove playlist", { playlistDialog = null; onRemovePlaylist(d.id) }, Modifier.focusRequester(overlayFocus), primary = true)
                    LotButton("Cancel", { playlistDialog = null })
                }
            }
            // Keyed on d, so stepping from Actions to ConfirmRemove requests focus again, now on
            // "Remove playlist".
            LaunchedEffect(d) { runCatching { overlayFocus.requestFocus() } }
        }

        // Full-screen scrim drawn over everything else while any PIN stage is active.
        if (pinStage != PinStage.Idle) {
            Column(
                modifier = Modifier.fillMaxSize().background(LotSurface.scrim),
                verticalArrangement = Arrangement.spacedBy(LotSpace.m, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val title = when (pinStage) {
                    PinStage.Verify -> "Enter your PIN"
                    PinStage.Confirm -> "Enter the new PIN again"
                    else -> "Choose a new PIN"
                }
                // One pad serves every stage. onDone branches on the stage current when the PIN is
                // entered.
                PinPad(title = title, onDone = { pin ->
                    when (pinStage) {
                        // A right PIN sets Idle before running afterVerify, so an action that sets
                        // Enter (Change PIN) leaves the pad open on the new stage. A wrong PIN
                        // keeps Verify and shows the error.
                        PinStage.Verify -> if (checkPin(pin)) {
                            pinStage = PinStage.Idle
                            afterVerify()
                        } else {
                            pinError = "Wrong PIN"
                        }
                        PinStage.Enter -> {
                            // Enter keeps the PIN and moves to Confirm for a second entry.
                            firstPin = pin
                            pinError = null
                            pinStage = PinStage.Confirm
                        }
                        // A match stores a lock built from the PIN and closes the pad. A mismatch
                        // goes back to Enter with a message, and the next Enter replaces firstPin.
                        PinStage.Confirm -> if (pin == firstPin) {
                            pinStage = PinStage.Idle
                            onChange(s.copy(parentalLock = ParentalLock.fromPin(pin)))
                        } else {
                            pinError = "The PINs didn't match. Choose a new PIN."
                            pinStage = PinStage.Enter
                        }
                        // The pad is composed only when the stage isn't Idle. This branch keeps
                        // the when exhaustive.
                        PinStage.Idle -> Unit
                    }
                })
                pinError?.let { Text(it, color = LotSurface.textPrimary, style = LotType.body) }
                // Cancel drops the flow at any stage. afterVerify is kept, but it can run only
                // after a later Verify, and guarded sets it anew before every Verify.
                LotButton("Cancel", { pinStage = PinStage.Idle })
            }
        }
    }
}

/** A focusable row: the setting's name, then its current value. */
@Composable
private fun SettingRow(label: String, value: String, onClick: () -> Unit) {
    // The label takes the free width, so the value sits at the row's right end.
    LotButtonBase(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = LotType.label)
        Text(value, style = LotType.label)
    }
}

private fun LazyListScope.link(label: String, onClick: () -> Unit) =
    item { LotButton(label, onClick) }

/**
 * Shows On or Off. Selecting passes the opposite of the value the row was drawn with.
 */
private fun LazyListScope.toggle(label: String, on: Boolean, set: (Boolean) -> Unit) =
    item { SettingRow(label, if (on) "On" else "Off") { set(!on) } }

/** A pick-list row; [name] gives each option's text, by default the name split into words. */
private fun <T> LazyListScope.pick(
    host: OverlayHost,
    label: String,
    options: List<T>,
    selected: T,
    name: (T) -> String = { it.toString().replace(Regex("(?<=[a-z])(?=[A-Z0-9])"), " ") },
    set: (T) -> Unit,
) = item {
    // The row shows the selected option's text. Selecting it hands the host the label, every
    // option's text and the selected index (-1 if absent), and the callback maps a picked index
    // back to its option.
    SettingRow(label, name(selected)) {
        host.showChoice(ChoiceSpec(label, options.map(name), options.indexOf(selected)) { set(options[it]) })
    }
}

/** A number within [bounds], stepped down and up by [step]. */
private fun LazyListScope.range(
    label: String,
    value: Int,
    bounds: IntRange,
    step: Int = 1,
    show: (Int) -> String = { "$it" },
    set: (Int) -> Unit,
) = item {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(LotSpace.m)) {
        // Each press clamps into bounds, and each button is disabled at its own end. With bounds
        // 0..30 and step 10, a + press at 25 gives 35, which is clamped to 30, and + is then
        // disabled.
        Text(label, Modifier.weight(1f), color = LotSurface.textPrimary, style = LotType.label)
        // The glyphs carry spoken labels, as the PIN pad's keys do.
        LotButton("−", { set((value - step).coerceIn(bounds)) }, Modifier.semantics { contentDescription = "Lower $label" }, enabled = value > bounds.first)
        Text(show(value), color = LotSurface.textPrimary, style = LotType.label)
        LotButton("+", { set((value + step).coerceIn(bounds)) }, Modifier.semantics { contentDescription = "Raise $label" }, enabled = value < bounds.last)
    }
}

/** Free text such as a language tag or a package name; blank means none. */
private fun LazyListScope.text(label: String, value: String?, set: (String?) -> Unit) = item {
    Column(verticalArrangement = Arrangement.spacedBy(LotSpace.xs)) {
        Text(label, color = LotSurface.textSecondary, style = LotType.label)
        // Each edit is trimmed, and blank becomes null before set. The field shows value as passed
        // back in, so it shows the trimmed, stored text.
        BasicTextField(
            value = value.orEmpty(),
            onValueChange = { set(it.trim().ifEmpty { null }) },
            singleLine = true,
            textStyle = LotType.body.copy(color = LotSurface.textPrimary),
            modifier = Modifier.fillMaxWidth().background(LotSurface.raised).padding(LotSpace.m),
        )
    }
}
