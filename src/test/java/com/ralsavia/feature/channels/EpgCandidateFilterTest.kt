/*
 * Checks how filterCandidates matches and orders guide candidates against a typed query.
 */
package com.ralsavia.feature.channels

import org.junit.Assert.assertEquals
import org.junit.Test

class EpgCandidateFilterTest {
    private val guide = listOf(
        EpgCandidate("one.uk", "The BBC One"), EpgCandidate("bbc1", "BBC One HD"), EpgCandidate("two", "BBC Two"),
    )

    @Test fun wordsMatchInAnyOrderAndAPrefixRanksFirst() {
        // Neither name starts with "one bbc", so both keep guide order; "BBC One HD" starts with
        // "BBC one", case ignored, so it moves ahead.
        assertEquals(listOf("one.uk", "bbc1"), filterCandidates(guide, "one  bbc").map { it.id })
        assertEquals(listOf("bbc1", "one.uk"), filterCandidates(guide, "BBC one").map { it.id })
        assertEquals(guide, filterCandidates(guide, "  "))
        // All 150 names contain "ch", yet the result is expected to stop at 100.
        assertEquals(100, filterCandidates(List(150) { EpgCandidate("c$it", "Ch $it") }, "ch").size)
    }
}
