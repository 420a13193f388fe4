/*
 * Walks the EPG wizard screen over a synced source. SyncedSource provides a graph and a server.
 * Extra playlist entries are set before the sync, and the wizard controller then starts a session
 * for that source. The screen renders a WizardUiState built from the controller's session flow and
 * passes answers, skips, back and undo straight to the controller. After Apply, the test reads the
 * database to check the rule and guide override that were stored.
 */
package com.ralsavia.feature.wizard

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralsavia.core.data.SyncedSource
import com.ralsavia.feature.settings.ComposeHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1920dp-h1080dp")
class EpgWizardScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val host = ComposeHost(rule)
    /**
     * Owns its own graph and server, and is closed after the host in teardown.
     */
    private val src = SyncedSource(RuntimeEnvironment.getApplication())

    @After fun close() {
        host.close()
        src.close()
    }

    /**
     * Several nodes can share a label, such as the Accept and Reject buttons of each proposal, so
     * index picks one of them.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    @Test fun wizardWalksItsStepsOverASyncedSourceAndAppliesTheAcceptedProposals() {
        // Two playlist channels without a guide id, named like the guide's Alpha One and Beta Sport.
        src.extraEntries = listOf("Alpha One HD" to 104, "Beta Sport HD" to 105)
            .joinToString("") { (name, n) -> "#EXTINF:-1 group-title=\"News\",$name\n${src.server.base}/live/$n.ts\n" }
        val wizard = src.graph.wizardController
        runBlocking {
            src.sync()
            // Started only after the sync, so the session sees the synced channels, including the
            // two extra entries.
            wizard.start(src.sourceId, useHelper = false, helperKey = null)
        }
        host.show {
            val session by wizard.session.collectAsState()
            EpgWizardScreen(
                WizardUiState.from(session!!, null), wizard::answer, wizard::skip, wizard::back, wizard::undo,
                onFinish = { runBlocking { wizard.finish() } },
            )
        }
        rule.onNodeWithText("Step 1 of 6").assertExists()
        click("Next")
        click("Next")
        rule.onNodeWithText("Clean 3 channel name(s)").assertExists()
        click("Accept")
        click("Next")
        // Matching: accept Alpha One's guide, reject Beta Sport's; undo takes the last answer back.
        click("Accept", 0)
        click("Reject", 1)
        click("Undo")
        // Undo took the rejection back, leaving one proposal unanswered, and the skip label counts
        // it.
        rule.onNodeWithText("Skip step (1 unanswered)").assertExists()
        click("Reject", 1)
        click("Next")
        click("Next")
        click("Next")
        // Two accepted changes: the name cleaning and Alpha One's match. Beta Sport's match was
        // rejected.
        rule.onNodeWithText("2 change(s) accepted", substring = true).assertExists()
        click("Apply changes")

        val viewer = src.graph.database.viewer()
        runBlocking {
            assertEquals(1, viewer.allRules().size)
            // The accepted steps stored one rule and one override, pointing Alpha One HD at the
            // guide id a.tv. The rejected Beta Sport got no override.
            assertEquals(listOf(src.channel("Alpha One HD").value to "a.tv"), viewer.epgOverrides().map { it.channelId to it.epgChannelId })
        }
    }
}
