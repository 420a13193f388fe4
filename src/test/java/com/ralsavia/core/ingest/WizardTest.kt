/*
 * Builds a wizard session from three channels and a three-entry guide, then walks it step by step,
 * answering, skipping and undoing. The test checks that proposals sharing an exclusive key reject
 * each other, that undo restores the earlier decisions, and that the finished session yields its
 * accepted rules and overrides. Finally ChangeReport compares the lineup before and after those
 * rules, and the only lineup change must belong to the channel the accepted hide proposal covers.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WizardTest {
    /**
     * This channel already has a guide id and is passed as having guide data, so matching has
     * nothing to propose for it.
     */
    private val bbc = Channel(ChannelId("s:1"), "UK: BBC One", null, listOf("UK"), epgChannelId = "bbc1.uk")
    private val tf1 = Channel(ChannelId("s:2"), "FR: TF1", null, listOf("France"))
    /**
     * No guide id here, and the guide offers two close candidates for it, a plain entry and a "+1"
     * entry.
     */
    private val film4 = Channel(ChannelId("s:3"), "UK: Film4", null, listOf("UK"))
    private val guide = listOf(
        XmltvChannel("bbc1.uk", listOf("BBC One")),
        XmltvChannel("film4.uk", listOf("Film4")),
        XmltvChannel("film4p1.uk", listOf("Film4 +1")),
    )

    @Test fun proposalsBuiltIntoASessionAndAnsweredToTheEnd() {
        val channels = listOf(bbc, tf1, film4)
        var s = WizardProposals.build(
            channels, listOf("uk"), guide, withGuide = setOf(bbc.id), coverageEnd = emptyMap(),
            now = Instant.parse("2026-01-01T00:00:00Z"), contentFilter = false,
        )
        // A new session starts on the first step of six, with no history to go back to or undo.
        assertEquals(WizardStep.LINEUP to 0, s.step to s.stepIndex)
        assertEquals(6, s.stepCount)
        assertFalse(s.canGoBack || s.canUndo || s.finished)
        val hideFr = s.proposalsFor(WizardStep.LINEUP).first { it.id == "lineup:hide:FR" }
        s = s.answer(hideFr.id, accepted = true)
        assertEquals(Decision.Accepted, s.decisionOf(hideFr))
        // The one answer taken leaves all other lineup proposals pending.
        assertEquals(s.proposalsFor(WizardStep.LINEUP).size - 1, s.pendingInStep())

        // skip moves on without answering, leaving the skipped proposals pending.
        while (s.step != WizardStep.MATCHING) s = s.skip()
        // Two candidates for Film4 are alternatives; an information row takes no answer.
        val (info, exact, similar) = s.proposalsFor(WizardStep.MATCHING)
        assertFalse(info.actionable)
        // Answering a proposal that is not actionable returns an equal session.
        assertEquals(s, s.answer(info.id, true))
        assertEquals(mapOf(film4.id to "film4.uk"), exact.overrides)
        assertEquals(exact.exclusiveKey, similar.exclusiveKey)
        // The two candidates share an exclusive key, so accepting the exact one rejects the
        // similar one accepted just before.
        s = s.answer(similar.id, true).answer(exact.id, true)
        assertEquals(Decision.Rejected, s.decisionOf(similar))
        s = s.undo()
        // Undo goes back to the state after the similar candidate was accepted, when it had
        // rejected the exact one.
        assertEquals(Decision.Accepted to Decision.Rejected, s.decisionOf(similar) to s.decisionOf(exact))
        s = s.answer(exact.id, true)

        while (!s.finished) s = s.skip()
        // The accepted proposals come back in step order.
        assertEquals(listOf(hideFr, exact), s.acceptedProposals())
        assertEquals(hideFr.rules, s.acceptedRules())
        assertEquals(mapOf(film4.id to "film4.uk"), s.acceptedOverrides())
        // The summary can go back to the last step.
        assertEquals(WizardStep.CONTENT_FILTER, s.back().step)
        assertTrue(s.back().canGoBack && !s.back().finished)

        // Applying the accepted rules to the same channels gives the after-lineup, and the report
        // files each change under the step that proposed it.
        val report = ChangeReport.build(
            RuleEngine.apply(channels, emptyList()),
            RuleEngine.apply(channels, s.acceptedRules().map { it.rule }),
            s.acceptedRules(),
        )
        assertEquals(tf1.id, report.byStep.getValue(WizardStep.LINEUP).entries.single().channelId)
    }
}
