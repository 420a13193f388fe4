/*
 * Robolectric UI tests that drive the channel editing screens in Compose against a synced test
 * source, then read the stored lineup or source details back to check each edit. Helpers wait on
 * the semantics tree for buttons and dialogs. resynced wraps an edit so that assertions run only
 * after the editor's resync has reached the test server and finished. Each test gets a fresh
 * source, synced before it runs and closed after it.
 */
package com.ralsavia.feature.channels

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.ralsavia.core.data.EditableChannel
import com.ralsavia.core.data.SyncedSource
import com.ralsavia.core.designsystem.LotEpgTheme
import com.ralsavia.core.ingest.CatchupType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs on a 1280×720 dp screen with the plain Application class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class ChannelsHostTest {
    /**
     * The rule is empty because show sets content on the Robolectric activity, not through the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val src = SyncedSource(RuntimeEnvironment.getApplication())
    private val editor = src.graph.channelEditor

    /**
     * Only a controller until show calls setup(); it is closed after each test.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    @Before fun sync() = runBlocking { src.sync(); Unit }

    /**
     * The activity goes and the main looper runs dry before the next test: a dispatch left queued
     * there keeps Compose from ever getting idle in later test classes.
     */
    @After fun close() {
        activity.close()
        shadowOf(Looper.getMainLooper()).idle()
        src.close()
    }

    private fun show(content: @Composable () -> Unit) {
        activity.setup().get().setContent { LotEpgTheme { content() } }
    }

    /** Clicks a button of the screen once it shows. */
    private fun click(text: String) {
        // Nodes inside a dialog are excluded, so a dialog choice with the same text is not clicked
        // by mistake.
        val button = hasText(text) and hasClickAction() and !hasAnyAncestor(isDialog())
        waitFor(button)
        compose.onNode(button).performClick()
    }

    /**
     * Waits up to ten seconds for at least one matching node.
     */
    private fun waitFor(node: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks a dialog's choice once the dialog shows, scrolling its list to the choice first. */
    private fun pick(text: String) {
        val choice = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())
        waitFor(isDialog())
        if (compose.onAllNodes(choice).fetchSemanticsNodes().isEmpty()) {
            // Scrolls the dialog's scrollable list only when the choice is not yet composed.
            compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(choice)
        }
        compose.onNode(choice).performClick()
    }

    /**
     * Replaces the text of the editable node at position field, in tree order.
     */
    private fun type(text: String, field: Int = 0) = compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)

    private fun lineup() = runBlocking { editor.observeEditableLineup().first() }
    /**
     * Looks channels up by provider name, which stays fixed while the shown name is edited.
     */
    private fun channel(providerName: String): EditableChannel = lineup().channels.first { it.providerName == providerName }

    /** Runs [edit] on the screen, then waits for the editor's debounced resync to fetch the source again and end. */
    private fun resynced(edit: () -> Unit) {
        // Takes the request count before the edit, so only requests that come after it are
        // counted.
        val served = src.server.requests.size
        edit()
        // The edit counts as done once at least two new requests have arrived and syncing is off,
        // within 15 seconds.
        compose.waitUntil(15_000) { src.server.requests.size >= served + 2 && !editor.syncing.value }
    }

    @Test fun groupsHideShowRenameSortAndReorder() {
        // Adds an extra playlist entry in the Sport group, then syncs again so that it appears.
        src.extraEntries = "#EXTINF:-1 group-title=\"Sport\",Aardvark TV\n${src.server.base}/live/104.ts\n"
        runBlocking { src.sync() }
        show { ChannelsHost(src.graph, onBack = {}) }
        click("Sport")
        resynced { click("Hide group") }
        assertEquals(true, lineup().groups.first { it.name == "Sport" }.hidden)
        resynced { click("Show group") }
        assertEquals(false, lineup().groups.first { it.name == "Sport" }.hidden)

        resynced { click("Sort by"); pick("Name") }
        // Name order puts the new Aardvark entry first.
        assertEquals(listOf("Aardvark TV", "Beta Sport", "Gamma Film HD"), lineup().channelsIn("Sport").map { it.name })
        resynced { click("Move up") }
        // Moving Sport up puts it ahead of News.
        assertEquals(listOf("Sport", "News"), lineup().groups.map { it.name })

        click("News")
        resynced { click("Rename"); type("Headlines"); pick("Save") }
        assertEquals(listOf("Sport", "Headlines"), lineup().groups.map { it.name })
        // The channel rows still show after the group is renamed.
        compose.onNodeWithText("●  Alpha One").assertExists()
    }

    @Test fun channelsHideRenameReorderMoveAndCustomGroup() {
        show { ChannelsHost(src.graph, onBack = {}) }
        click("Sport")
        resynced { click("●  Gamma Film HD"); pick("Move up") }
        // Move up applies to Gamma Film HD, which now comes before Beta Sport.
        assertEquals(listOf("Gamma Film HD", "Beta Sport"), lineup().channelsIn("Sport").map { it.providerName })
        resynced { click("●  Beta Sport"); pick("Hide channel") }
        assertEquals(true, channel("Beta Sport").hidden)
        // After the rename, the row reads "●  Gamma", while lookups still go by the provider name.
        resynced { click("●  Gamma Film HD"); pick("Rename"); type("Gamma"); pick("Save") }
        assertEquals("Gamma", channel("Gamma Film HD").name)
        resynced { click("●  Gamma"); pick("Move"); pick("News") }
        // Move replaces the channel's groups with the one picked.
        assertEquals(listOf("News"), channel("Gamma Film HD").groups)
        click("News")
        resynced { click("●  Alpha One"); pick("Custom group"); type("Faves"); pick("Add") }
        // A custom group is added beside the existing group.
        assertEquals(setOf("News", "Faves"), channel("Alpha One").groups.toSet())
    }

    @Test fun namesEditorPreviewsAndStripsText() {
        show { ChannelsHost(src.graph, onBack = {}) }
        click("Edit names")
        // The names editor shows two text fields; the second takes text to strip from names.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        type("HD", field = 1)
        // Before saving, the preview already shows Gamma Film HD without the HD.
        compose.onNodeWithText("Gamma Film").assertExists()
        resynced { click("Save") }
        assertEquals("Gamma Film", channel("Gamma Film HD").name)
    }

    @Test fun mapsAChannelToAGuideChannelAndClearsIt() {
        show { ChannelsHost(src.graph, onBack = {}) }
        click("Sport"); click("●  Gamma Film HD"); pick("Choose EPG channel")
        // Before a search, the picker shows that nothing matches.
        waitFor(hasText("Nothing matches."))
        resynced { type("gamma"); pick("   Gamma Film") }
        // The chosen guide channel has the id c.tv.
        assertEquals("c.tv", channel("Gamma Film HD").epgChannelId)
        click("●  Gamma Film HD"); pick("Choose EPG channel")
        resynced { pick("Clear EPG") }
        assertNull(channel("Gamma Film HD").epgChannelId)
    }

    @Test fun editsAPlaylistRejectsABlankNameAndDeletesIt() {
        // Counts onDone calls, one for each save or delete that completes.
        var done = 0
        show { PlaylistEditHost(src.graph, src.sourceId, onDone = { done++ }) }
        waitFor(hasSetTextAction())
        val served = src.server.requests.size
        // A name alone queues no resync; a time shift does.
        type("Renamed"); click("Save")
        compose.waitUntil(10_000) { done == 1 }
        // applyNow runs any pending change at once, so an unchanged request count means nothing
        // was queued.
        runBlocking { editor.applyNow() }
        assertEquals(served, src.server.requests.size)
        compose.onNodeWithContentDescription("Increase Time shift").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Catch-up type: Auto"))
        // Moving off Auto stores Xtream, as the check below shows.
        compose.onNodeWithContentDescription("Catch-up type: Auto").performClick()
        click("Save")
        compose.waitUntil(10_000) { done == 2 }
        runBlocking { editor.applyNow() }
        // The time shift change brought two more requests.
        assertEquals(served + 2, src.server.requests.size)
        val d = runBlocking { src.graph.sourceRepository.details(src.sourceId) }!!
        assertEquals(Triple("Renamed", 1, CatchupType.Xtream), Triple(d.name, d.options.timeShiftHours, d.options.catchupType))

        type(" "); click("Save")
        // A blank name shows an error and leaves onDone uncalled.
        waitFor(hasText("Name is missing"))
        assertEquals(2, done)

        // The second Delete confirms in the dialog.
        click("Delete"); pick("Delete")
        compose.waitUntil(10_000) { done == 3 }
        // After deletion, the source has no details.
        assertNull(runBlocking { src.graph.sourceRepository.details(src.sourceId) })
    }
}
