/*
 * Robolectric tests that make channel edits through ChannelEditor on a SyncedSource and check two
 * things: that each edit is stored as a rule, and that applyNow or a sync writes its effect onto
 * channel rows, groups and positions. A sync runs before each test so that channel rows exist, and
 * the source is closed afterwards. Rows are found by provider name, because edits change the shown
 * name.
 */
package com.ralsavia.core.data

import android.app.Application
import com.ralsavia.core.ingest.Rule
import com.ralsavia.core.ingest.RuleCodec
import com.ralsavia.core.ingest.Selector
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChannelEditorTest {
    private val src = SyncedSource(RuntimeEnvironment.getApplication())
    private val editor = src.graph.channelEditor
    private val channels = src.graph.database.channels()

    /**
     * The trailing Unit makes the function return Unit, as JUnit needs a void method.
     */
    @Before fun sync() = runBlocking { src.sync(); Unit }
    @After fun close() = src.close()

    /**
     * Throws NoSuchElementException if no row has that provider name.
     */
    private suspend fun row(providerName: String) = channels.all().first { it.providerName == providerName }

    @Test fun editsAreSavedAsRulesAndHoldAfterTheNextSync() = runBlocking {
        val (alpha, beta, gamma) = listOf("Alpha One", "Beta Sport", "Gamma Film HD").map { src.channel(it) }
        editor.hideChannel(beta)
        // The hide shows on the row at once, before any applyNow.
        assertEquals(ChannelEditor.HIDDEN_BY_YOU, row("Beta Sport").hiddenReason)
        editor.renameChannel(alpha, "Alpha")
        editor.moveChannelToGroup(gamma, "Films")
        editor.setChannelOrder(listOf(gamma, alpha))
        editor.stripNames(emptyList(), listOf("HD"), src.sourceId)
        editor.setEpgMapping(gamma, "c.tv")
        // Six edits are stored as five rules.
        assertEquals(5, src.graph.database.viewer().allRules().size)
        editor.applyNow()

        assertEquals(ChannelEditor.HIDDEN_BY_YOU, row("Beta Sport").hiddenReason)
        assertEquals("Alpha", row("Alpha One").name)
        val g = row("Gamma Film HD")
        // Stripping "HD" turns "Gamma Film HD" into "Gamma Film".
        assertEquals("Gamma Film" to "c.tv", g.name to g.epgChannelId)
        assertEquals(listOf("Films"), channels.allGroups().filter { it.channelId == g.id }.map { it.groupName })
        // Beta is filtered out because it is hidden; the rest follow setChannelOrder, gamma before
        // alpha.
        assertEquals(listOf("Gamma Film", "Alpha"), channels.all().sortedBy { it.position }.map { it.name }.filter { it != "Beta Sport" })
        // The second element of the pair echoes the list passed as the second argument of
        // stripNames.
        assertEquals(listOf("HD"), editor.currentStripNames(src.sourceId).second)

        // Undoing these edits resets both fields to null once applied.
        editor.unhideChannel(beta)
        editor.clearEpgMapping(gamma)
        editor.applyNow()
        assertEquals(null to null, row("Beta Sport").hiddenReason to row("Gamma Film HD").epgChannelId)
    }

    @Test fun unhidingNarrowsABatchHideAndGroupRenamesChain() = runBlocking {
        val (alpha, beta) = listOf("Alpha One", "Beta Sport").map { src.channel(it) }
        editor.hideChannels(listOf(alpha, beta))
        editor.unhideChannel(alpha)
        editor.renameGroup("Sport", "Games")
        editor.renameGroup("Games", "Play")
        val rules = src.graph.database.viewer().allRules().map { RuleCodec.decode(it.json) }
        // Unhiding alpha narrows the batch AnyOf to beta alone, and the rename chain
        // Sport→Games→Play collapses to a single Sport→Play rule.
        assertEquals(setOf(Rule.Hide(Selector.AnyOf(setOf(beta)), ChannelEditor.HIDDEN_BY_YOU), Rule.RenameGroup("Sport", "Play")), rules.toSet())
        editor.applyNow()
        assertEquals(null to ChannelEditor.HIDDEN_BY_YOU, row("Alpha One").hiddenReason to row("Beta Sport").hiddenReason)
        val gamma = row("Gamma Film HD").id
        assertEquals(listOf("Play"), channels.allGroups().filter { it.channelId == gamma }.map { it.groupName })
    }

    @Test fun aGroupOrderChangeIsSynced() = runBlocking {
        editor.setGroupOrder(listOf("Sport", "News"))
        // Two more requests after applyNow show that a group-order change triggers a sync.
        val served = src.server.requests.size
        editor.applyNow()
        assertEquals(served + 2, src.server.requests.size)
    }

    @Test fun importsAnEpgToolRulesFileOnce() = runBlocking {
        val alpha = src.channel("Alpha One")
        // A rules document with the format header, wrapping one encoded Hide rule that has no
        // reason.
        val doc = """{"format":"ralsavia-rules","version":1,"rules":[${RuleCodec.encode(Rule.Hide(Selector.Id(alpha)))}]}"""
        val rules = src.graph.rulesRepository
        assertEquals(1, rules.importRules(doc, src.sourceId))
        // A repeated import adds nothing, so the returned count is 0.
        assertEquals(0, rules.importRules(doc, src.sourceId))
        // A document without the format header is rejected, and so is an unknown source id.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { rules.importRules("{}", null) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { rules.importRules(doc, "nope") } }
        src.sync()
        // The imported rule takes effect at the next sync.
        assertEquals("Hidden by you", row("Alpha One").hiddenReason)
    }
}
