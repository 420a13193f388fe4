/*
 * Runs the guide wizard over a synced SyncedSource that has an extra Alpha One HD entry with no
 * guide id, using a StandInServer for the registry and the helper's chat endpoint. The first test
 * accepts every proposal, checks the EPG override and rules written by finish, then undoes them
 * all. The second points the helper at an endpoint that does not answer and checks that the wizard
 * still proposes, and that an empty finish writes nothing and starts no sync.
 */
package com.ralsavia.core.data

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WizardControllerTest {
    private val src = SyncedSource(RuntimeEnvironment.getApplication())
    private val requests = mutableListOf<String>()
    /** The registry and the guide helper's chat stand-in. */
    private val standIn = StandInServer.start(log = { synchronized(requests) { requests += it } })

    @After fun close() {
        standIn.stop()
        src.close()
    }

    @Test fun wizardOverASyncedSourceFinishesAndUndoes() = runBlocking {
        src.extraEntries = alphaHd
        src.sync()
        // The registry tells the wizard where the helper's chat endpoint is.
        src.graph.updateChecker.refreshRegistry("http://127.0.0.1:${standIn.port}/files/registry.json")
        val wizard = src.graph.wizardController

        // Starting with the helper makes exactly one chat request.
        val session = wizard.start(src.sourceId, useHelper = true, helperKey = null)
        assertEquals(1, requests.count { it.startsWith("POST /helper/chat") })
        session.proposals.forEach { wizard.answer(it.id, true) }
        val done = wizard.finish()
        val viewer = src.graph.database.viewer()
        val hd = src.channel("Alpha One HD").value
        // The HD channel, which has no tvg-id, is mapped to the a.tv guide channel by name.
        assertEquals("a.tv", viewer.epgOverrides().single { it.channelId == hd }.epgChannelId)
        assertEquals(done.rulesAdded, viewer.allRules().size)
        assertTrue(wizard.canUndoLastWizard())

        val undone = wizard.undoLastWizard()
        // Undo reports the same counts that finish added.
        assertEquals(done.rulesAdded to done.overridesSet, undone.rulesRemoved to undone.overridesReverted)
        assertTrue(viewer.epgOverrides().isEmpty() && viewer.allRules().isEmpty())
        assertFalse(wizard.canUndoLastWizard())
    }

    @Test fun aWizardWithAFailingHelperStartsAndAnEmptyFinishWritesNothing() = runBlocking {
        src.extraEntries = alphaHd
        src.sync()
        val viewer = src.graph.database.viewer()
        viewer.put(ViewerStateEntity("source_registry", """{"helper":{"endpoint":"http://127.0.0.1:${standIn.port}/nothing"}}"""))
        val wizard = src.graph.wizardController
        // finish before any session has been started adds no rules.
        assertEquals(0, wizard.finish().rulesAdded)
        assertTrue(wizard.start(src.sourceId, useHelper = true, helperKey = null).proposals.isNotEmpty())
        assertEquals(1, requests.count { it.startsWith("POST /nothing") })
        // The loopback server's request count is kept so the test can show that finish makes no
        // re-sync request.
        val served = src.server.requests.size
        val done = wizard.finish()
        assertEquals(0 to 0, done.rulesAdded to done.overridesSet)
        assertEquals(null, done.sync)
        assertEquals(served, src.server.requests.size)
        // A finish that changed nothing leaves nothing to undo.
        assertFalse(wizard.canUndoLastWizard())
    }

    /** A playlist entry whose name matches the Alpha One guide channel but has no guide id. */
    private val alphaHd get() = "#EXTINF:-1 group-title=\"News\",Alpha One HD\n${src.server.base}/live/104.ts"
}
