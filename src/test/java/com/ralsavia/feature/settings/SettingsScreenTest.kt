/*
 * Drives the settings screen under Robolectric at a 1280 by 720 dp size, checking that toggles,
 * pickers, steppers, the parental PIN flow and the playlist rows each change a setting or fire a
 * callback. App settings are kept only as an encoded string in Compose state. Each change the
 * screen reports is encoded, and every read decodes it again, so each assertion sees the value
 * after a round trip through SettingsCodec. DVR settings and the names of fired callbacks live in
 * their own fields. A test that needs non-default settings writes stored before it calls open.
 */
package com.ralsavia.feature.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.ralsavia.core.ingest.SettingsCodec
import com.ralsavia.core.model.AppSettings
import com.ralsavia.core.model.DvrSettings
import com.ralsavia.core.model.ParentalLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h720dp")
class SettingsScreenTest {
    /**
     * The rule starts no activity of its own. Content is shown through host, which the teardown
     * closes after each test.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val host = ComposeHost(rule)

    @After fun close() = host.close()

    // Every change goes through the settings codec, as AppState.updateSettings stores it.
    private var stored by mutableStateOf(SettingsCodec.encode(AppSettings()))
    /**
     * Decodes on every read, so it always follows the latest encode. The !! fails the test if an
     * encoded value ever fails to decode.
     */
    private val settings get() = SettingsCodec.decode(stored)!!
    private var dvr by mutableStateOf(DvrSettings())
    /**
     * Names of the fired callbacks, in call order. Playlist callbacks append their argument, so a
     * null id is recorded as "update null".
     */
    private val calls = mutableListOf<String>()

    private fun open(playlists: List<PlaylistRow> = emptyList(), groups: List<String> = emptyList()) = host.show {
        // checkPin reads settings when it is called, so a PIN set during the test is the one
        // verified. With no lock stored, any PIN passes. Arguments these tests don't exercise get
        // empty lists or no-op lambdas.
        SettingsScreen(
            settings, { stored = SettingsCodec.encode(it) }, playlists,
            onAddPlaylist = { calls += "add" }, onPhoneSetup = { calls += "phone" },
            onEditPlaylist = { calls += "edit $it" }, onUpdatePlaylist = { calls += "update $it" },
            onRemovePlaylist = { calls += "remove $it" }, groups = groups,
            checkPin = { settings.parentalLock?.verify(it) ?: true },
            dvr = dvr, onDvrChange = { dvr = it }, drives = emptyList(),
            exactAlarmsAllowed = true, onAllowExactAlarms = {}, onOpenFollowed = {}, onOpenRules = {},
            onBackup = {}, onRestore = {}, onCheckForUpdate = {}, onOpenCrashLog = {}, versionName = "1.0",
        )
    }

    /**
     * Needs exactly one node with this text, so labels that repeat on screen can't be clicked this
     * way.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Scrolls the single scrollable container until a node with the text is composed, so that rows
     * below the visible area can be clicked.
     */
    private fun row(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /**
     * Presses each digit on the on-screen keypad, found by its content description, so "1234"
     * means four clicks.
     */
    private fun pin(digits: String) = digits.forEach { rule.onNodeWithContentDescription("$it").performClick() }

    @Test
    fun eachKindOfControlChangesAndPersistsTheSetting() {
        open()
        click("TV Guide")
        click("Show channel numbers")
        // One click from the default leaves the option off, and the change has gone through encode
        // and decode.
        assertFalse(settings.showChannelNumbers)

        click("Playback")
        row("Sleep timer")
        click("Sleep timer")
        click("90 minutes")
        // The picker row opens a list of durations, and choosing one stores its minutes.
        assertEquals(90, settings.sleepTimerDefaultMinutes)

        row("Banner time")
        rule.onNodeWithContentDescription("Raise Banner time").performClick()
        assertEquals(5, settings.bannerTimeoutSeconds)

        click("Recordings")
        repeat(2) { rule.onNodeWithContentDescription("Raise Recordings at once").performClick() }
        // This value lives in dvr rather than in the encoded settings, because the Recordings tab
        // reports its changes through onDvrChange.
        assertEquals(3, dvr.maxConcurrent)
    }

    @Test
    fun pinIsSetAskedForByALockedGroupChangedAndRemoved() {
        // Adult is locked before the screen opens, so unlocking it later has to ask for the PIN.
        stored = SettingsCodec.encode(AppSettings(lockedGroups = setOf("Adult")))
        open(groups = listOf("Adult", "Kids"))
        click("Parental control")
        click("Set PIN")
        pin("1234")
        // Setting a PIN asks for it twice. A mismatch throws away both entries and starts over, so
        // only the next two entries count.
        pin("9999")
        rule.onNodeWithText("The PINs didn't match. Choose a new PIN.").assertExists()
        pin("1234")
        pin("1234")
        assertTrue(settings.parentalLock!!.verify("1234"))

        // Locking needs no PIN; unlocking does, and a wrong PIN leaves the lock on.
        click("Kids")
        assertEquals(setOf("Adult", "Kids"), settings.lockedGroups)
        // Adult is locked, so clicking it asks for the PIN before the group is unlocked.
        click("Adult")
        pin("0000")
        rule.onNodeWithText("Wrong PIN").assertExists()
        assertTrue("Adult" in settings.lockedGroups)
        pin("1234")
        assertEquals(setOf("Kids"), settings.lockedGroups)

        // Changing the PIN asks for the current one first, then for the new one twice.
        click("Change PIN")
        pin("1234")
        pin("5678")
        pin("5678")
        assertTrue(settings.parentalLock!!.verify("5678"))

        // Removing the PIN needs the current one, and it clears the lock to null.
        click("Remove PIN")
        pin("5678")
        assertNull(settings.parentalLock)
    }

    @Test
    fun playlistActionsCallTheirCallbacks() {
        open(playlists = listOf(PlaylistRow("s1", "Home", "m3u", "Ok", "today", 12)))
        // Each action is reached by clicking the row first. Remove asks for confirmation, so the
        // pass that ends in Cancel must fire nothing.
        click("Home")
        click("Update now")
        click("Home")
        click("Edit")
        click("Home")
        click("Remove")
        click("Cancel")
        click("Home")
        click("Remove")
        click("Remove playlist")
        click("Add playlist")
        click("Set up from phone")
        click("Update all")
        // Update all calls onUpdatePlaylist with null rather than an id, after the row's own
        // update for s1.
        assertEquals(listOf("update s1", "edit s1", "remove s1", "add", "phone", "update null"), calls)
    }
}
