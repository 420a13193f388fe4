/*
 * Tests logo contrast analysis on 4×4 ARGB pixel arrays, and the fallback initials and their
 * colour, taken from a channel name or id.
 */
package com.ralsavia.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LogosTest {
    private val clear = 0x00FFFFFF
    /**
     * Fills the first pixels with the given ink and leaves the rest transparent white.
     */
    private fun logo(vararg ink: Int): IntArray = IntArray(16) { if (it < ink.size) ink[it] else clear }

    @Test
    fun contrastPicksATreatmentThatReadsOnTheDarkTile() {
        fun treat(px: IntArray, invert: Boolean = true) = LogoContrast.analyze(px, 4, 4, invert).treatment
        val white = 0xFFFFFFFF.toInt()
        val navy = 0xFF101040.toInt()
        assertEquals(LogoTreatment.Plain, treat(logo(white, white)))
        // Dark navy ink is inverted when inversion is allowed. With inversion off, or with two ink
        // colours, the logo goes on a light plate instead.
        assertEquals(LogoTreatment.Inverted, treat(logo(navy, navy)))
        assertEquals(LogoTreatment.LightPlate, treat(logo(navy, navy), invert = false))
        assertEquals(LogoTreatment.LightPlate, treat(logo(navy, 0xFF400000.toInt())))
    }

    @Test
    fun boundsAndCoverageCountOnlyVisiblePixels() {
        val px = IntArray(16) { clear }
        px[1 * 4 + 1] = 0xFFFFFFFF.toInt()
        px[2 * 4 + 2] = 0xFFFFFFFF.toInt()
        px[3 * 4 + 3] = 0x0FFFFFFF // alpha 15: invisible
        val a = LogoContrast.analyze(px, 4, 4)
        // Bounds run from (1,1) to one past the lowest visible pixel at (2,2). The alpha-15 pixel
        // is left out.
        assertEquals(PixelBounds(1, 1, 3, 3), a.bounds)
        // Opaque white has luminance 1, so (1 + 0.05) / (0 + 0.05) gives 21.
        assertEquals(21.0, LogoContrast.contrastRatio(LogoContrast.luminance(-1), 0.0), 1e-9)

        val empty = LogoContrast.analyze(IntArray(16) { clear }, 4, 4)
        assertNull(empty.bounds)
        assertTrue(empty.mostlyEmpty)
    }

    @Test
    fun initialsSkipFillerAndTagsAndKeepAShortNumber() {
        assertEquals("BO", Initials.of("BBC One HD"))
        assertEquals("S12", Initials.of("Sky Sports 12"))
        assertEquals("S12", Initials.of("Sky 123"))
        assertEquals("I2", Initials.of("[UK] ITV 2"))
        // Filler words drop out, and a single remaining word gives its first two letters.
        assertEquals("MO", Initials.of("The Movie Channel"))
        // When only tags remain, their letters are used.
        assertEquals("HT", Initials.of("HD TV"))
        assertEquals(Initials.PLACEHOLDER, Initials.of("--"))
    }

    @Test
    fun initialsColourIsAStableHashOfTheChannelId() {
        // FNV-1a of "a" is 0xE40C292C, which is 4 modulo the six palette colours.
        assertEquals(4, Initials.colorIndex("a"))
        assertEquals(Initials.palette[4], Initials.color("a"))
    }
}
