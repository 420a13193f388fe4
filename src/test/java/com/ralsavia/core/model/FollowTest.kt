/*
 * Tests how a followed show is keyed from an airing title and matched against later airings, and
 * how the parental lock stores and checks a PIN.
 */
package com.ralsavia.core.model

import com.ralsavia.core.testing.Fixtures.harbourNews
import com.ralsavia.core.testing.Fixtures.harbourTonight
import com.ralsavia.core.testing.Fixtures.sportsEast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FollowTest {
    /**
     * Every airing shares one time slot and defaults to harbourNews; only the id, title and
     * channel vary.
     */
    private fun airing(id: String, title: String, ch: ChannelId = harbourNews.id) =
        Airing(id, ch, title, harbourTonight.start, harbourTonight.end)

    @Test
    fun followMatchesTheShowUnderItsTaggedAndEpisodeTitles() {
        val anywhere = Watchlist.follow(airing("a", " Café Talk (Live) "), mode = FollowMode.Remind)
        // The key folds case and the accent, and drops the bracketed tag and the outer spaces. The
        // display title is only trimmed, and a null channel means any channel.
        assertEquals(FollowedShow("cafe talk", "Café Talk (Live)", null, FollowMode.Remind), anywhere)
        val here = Watchlist.follow(airing("b", "Cafe Talk"), anyChannel = false)
        // A follow scoped to one channel appends "@" and the channel id to the key.
        assertEquals("cafe talk@${harbourNews.id.value}", here.key)

        val elsewhere = airing("c", "CAFE TALK S04 E11 - Finale", sportsEast.id)
        assertEquals(anywhere, Watchlist.match(listOf(anywhere, here), elsewhere))
        // On its own channel the scoped follow wins.
        assertEquals(here, Watchlist.match(listOf(anywhere, here), airing("d", "Café Talk (New)")))
        assertFalse(Watchlist.isFollowed(listOf(here), elsewhere))
        // flagged is keyed by airing id. "Cafe Talkback" is not flagged, even though it begins
        // with the followed title.
        assertEquals(listOf("c"), Watchlist.flagged(listOf(anywhere), listOf(airing("x", "Cafe Talkback"), elsewhere)).keys.toList())
    }

    @Test
    fun aTitleOfOnlyTagsFollowsNothing() {
        val tagOnly = Watchlist.follow(airing("a", "(New)"))
        // A title made only of a tag leaves an empty key, which matches nothing, not even the same
        // title.
        assertFalse(Watchlist.isFollowed(listOf(tagOnly), airing("b", "(New)")))
    }

    @Test
    fun parentalLockVerifiesOnlyItsPinAndSurvivesStorage() {
        val lock = ParentalLock.fromPin("1234")
        assertTrue(lock.verify("1234"))
        assertFalse(lock.verify("1235"))
        // Each fromPin call draws a new salt.
        assertNotEquals(lock.saltHex, ParentalLock.fromPin("1234").saltHex)
        // Stored as salt and hash: SHA-256 of the salt bytes, then the PIN.
        val stored = ParentalLock("ab", "11da4cef9045641ded96e1e4a6fa29022a358b05d784f857dd0b482d1af64655")
        assertTrue(stored.verify("1234"))
    }
}
