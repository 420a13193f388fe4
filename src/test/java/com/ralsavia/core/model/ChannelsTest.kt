/*
 * Unit tests for the channel model helpers. They cover stepping through a lineup with wrap-around
 * and lookup by typed number, and digit entry timed by a millisecond clock the caller supplies.
 * They also cover a sleep timer measured from its start time, and folding the quality variants of
 * one channel into a single row.
 */
package com.ralsavia.core.model

import com.ralsavia.core.testing.Fixtures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelsTest {
    /**
     * Ids are "t:" plus the name, so each test channel needs a distinct name to get a distinct id.
     */
    private fun channel(n: String, name: String) = Channel(ChannelId("t:$name"), name, n)

    @Test
    fun navigatorStepsWithWrapAndFindsTypedNumbers() {
        val nav = ChannelNavigator(Fixtures.lineup)
        // harbourNews sits between sportsWest and sportsEast. Next from sportsWest wraps round to
        // harbourNews, and with no current channel, previous also lands on harbourNews.
        assertEquals(Fixtures.sportsEast, nav.next(Fixtures.harbourNews.id))
        assertEquals(Fixtures.sportsWest, nav.previous(Fixtures.harbourNews.id))
        assertEquals(Fixtures.harbourNews, nav.next(Fixtures.sportsWest.id))
        assertEquals(Fixtures.harbourNews, nav.previous(null))
        assertEquals(Fixtures.cityCulture, nav.byNumber("42"))
        // No channel 100: the nearest number above it.
        assertEquals(Fixtures.sportsWest, nav.byNumber("100"))
        // Nothing is numbered at or above 200, so there is no channel to return.
        assertNull(nav.byNumber("200"))
        assertNull(ChannelNavigator(emptyList()).next(null))
    }

    @Test
    fun numberEntryCommitsOnPauseOrFullBufferAndDropsStaleDigits() {
        val entry = NumberEntry()
        assertNull(entry.type('4', 0))
        assertNull(entry.type('2', 500))
        // The last digit came at 500 ms. A 1,500 ms pause does not commit yet, 1,800 ms does, and
        // then the buffer is empty.
        assertNull(entry.tick(2_000))
        assertEquals("42", entry.tick(2_300))
        assertEquals("", entry.digits)

        entry.type('1', 10_000)
        // Two seconds after the 1, the earlier digit has gone stale and only the 7 remains.
        entry.type('7', 12_000)
        assertEquals("7", entry.digits)

        val short = NumberEntry(maxDigits = 3)
        short.type('1', 0); short.type('2', 1)
        // The third digit fills a three-digit buffer and commits at once, which leaves nothing for
        // commit() to return.
        assertEquals("123", short.type('3', 2))
        assertNull(short.commit())
    }

    @Test
    fun sleepTimerWarnsInTheLastMinuteExpiresAtItsEndAndExtends() {
        val timer = SleepTimer(30, 1_000)
        // The end is 1,000 + 1,800,000 = 1,801,000 ms. The warning covers only the last minute
        // before it, and expired turns true exactly at it.
        val end = 1_000 + 30 * 60_000L
        assertEquals(30 * 60_000L, timer.remaining(1_000))
        assertFalse(timer.warning(end - 61_000))
        assertTrue(timer.warning(end - 30_000))
        assertFalse(timer.expired(end - 1))
        assertTrue(timer.expired(end))
        assertFalse(timer.warning(end))
        // Extending keeps the start time, adds the minutes, and compares equal by value.
        assertEquals(SleepTimer(60, 1_000), timer.extend(30))
    }

    @Test
    fun qualityVariantsCollapseIntoOneRowLedByTheBestStream() {
        val hd = channel("104.10", "BBC One HD")
        val itv = channel("103", "ITV HD")
        val uhd = channel("104.30", "BBC One 4K")
        val sd = channel("104.2", "BBC One SD")
        val rows = QualityVariants.visible(listOf(hd, itv, uhd, sd), collapse = true)

        // The three BBC One variants form one row led by the 4K stream and listed from best to
        // worst. 104.2 ranks below 104.10 because each dotted part compares as a number.
        assertEquals(listOf(uhd, itv), rows.map { it.primary })
        val bbc = rows[0]
        assertEquals(listOf(Quality.Uhd, Quality.Hd, Quality.Sd), bbc.variants.map { it.quality })
        // The lowest number in numeric order, on the best stream.
        assertEquals(uhd.copy(displayNumber = "104.2"), bbc.row)
        assertEquals(bbc, QualityVariants.rowFor(rows, sd.id))
        assertEquals(bbc, QualityVariants.byNumber(rows, "104.10"))
        assertEquals(4, QualityVariants.visible(listOf(hd, itv, uhd, sd), collapse = false).size)
    }

    @Test
    fun qualityTokensFoldCodecsAndStyledLettersButLoneTagsNeverMerge() {
        // Codec and quality tokens drop out of the base key, and the key is lower-cased.
        assertEquals("bbc one", QualityVariants.baseKey("BBC One H.265 FHD"))
        assertEquals(Quality.Fhd, QualityVariants.qualityOf("Sky 1080"))
        assertEquals(Quality.Uhd, QualityVariants.qualityOf("ꜱᴋʏ ᴜʜᴅ"))
        // A name made only of a quality tag leaves nothing to group by, so such channels stay
        // apart.
        assertEquals(2, QualityVariants.collapse(listOf(channel("1", "4K"), channel("2", "4K"))).size)
    }
}
