/*
 * Turns a string into a QR symbol. The string's UTF-8 bytes pick the smallest version from 1 to 10
 * that fits. buildData lays out the mode, count, terminator and pad codewords, and interleave
 * splits them into Reed-Solomon blocks and appends each block's error-correction bytes. build then
 * draws the fixed patterns into a Grid, places the codeword bits, and tries all eight masks on
 * copies, keeping the lowest-penalty result. The Grid's fn flags are what keep placeData and
 * applyMask off reserved cells, so the patterns must be drawn before any data is placed.
 */
package com.ralsavia.core.pairing

/**
 * Minimal, dependency-free QR encoder — byte mode, error-correction level M,
 * versions 1–10.
 */
object QrEncoder {

    /** Max UTF-8 bytes this encoder will take (version 10, EC M, byte mode). */
    const val MAX_BYTES = 213

    // version -> (ecCodewordsPerBlock, list of (blockCount, dataCodewordsPerBlock)) for EC level M
    private data class Spec(val ecPerBlock: Int, val groups: List<Pair<Int, Int>>) {
        /**
         * Total data codewords across all blocks; for v8 this is 2*38 + 2*39 = 154.
         */
        val dataCodewords: Int get() = groups.sumOf { it.first * it.second }
    }

    private val SPECS = listOf(
        Spec(10, listOf(1 to 16)),                       // v1
        Spec(16, listOf(1 to 28)),                       // v2
        Spec(26, listOf(1 to 44)),                       // v3
        Spec(18, listOf(2 to 32)),                       // v4
        Spec(24, listOf(2 to 43)),                       // v5
        Spec(16, listOf(4 to 27)),                       // v6
        Spec(18, listOf(4 to 31)),                       // v7
        Spec(22, listOf(2 to 38, 2 to 39)),              // v8
        Spec(22, listOf(3 to 36, 2 to 37)),              // v9
        Spec(26, listOf(4 to 43, 1 to 44)),              // v10
    )

    // Alignment pattern centres per version (index = version - 1).
    private val ALIGN: List<List<Int>> = listOf(
        emptyList(), listOf(6, 18), listOf(6, 22), listOf(6, 26), listOf(6, 30),
        listOf(6, 34), listOf(6, 22, 38), listOf(6, 24, 42), listOf(6, 26, 46), listOf(6, 28, 50),
    )

    /** Encodes [text] (UTF-8) into a matrix, or throws if it doesn't fit v1–v10. */
    fun encode(text: String): QrMatrix {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Picks the first version whose data capacity holds a 4-bit mode, the count field and the
        // payload. For example, "hello" needs 4 + 8 + 40 = 52 bits, which is at most 16*8 = 128,
        // so it gets version 1. An empty string also fits version 1.
        val version = (1..10).firstOrNull { v ->
            val ccBits = if (v < 10) 8 else 16
            val need = 4 + ccBits + bytes.size * 8
            need <= SPECS[v - 1].dataCodewords * 8
        } ?: throw IllegalArgumentException("Text too long for a version 1-10 QR code")

        val spec = SPECS[version - 1]
        val data = buildData(bytes, version, spec.dataCodewords)
        val codewords = interleave(data, spec)
        return build(version, codewords)
    }

    // --- data encoding ---------------------------------------------------------------------

    private fun buildData(bytes: ByteArray, version: Int, capacity: Int): ByteArray {
        val bits = ArrayList<Boolean>()
        fun put(v: Int, n: Int) { for (i in n - 1 downTo 0) bits.add((v ushr i) and 1 == 1) }

        put(0b0100, 4)                                // byte-mode indicator
        put(bytes.size, if (version < 10) 8 else 16)  // character count
        bytes.forEach { put(it.toInt() and 0xFF, 8) } // data
        val maxBits = capacity * 8
        // Writes up to four zero bits, or fewer when fewer bits of capacity remain.
        put(0, minOf(4, maxBits - bits.size))         // terminator
        while (bits.size % 8 != 0) bits.add(false)    // byte align
        val out = ByteArray(capacity)
        for (i in 0 until bits.size / 8) {
            var b = 0; for (j in 0..7) b = (b shl 1) or (if (bits[i * 8 + j]) 1 else 0)
            out[i] = b.toByte()
        }
        // Fills the remaining codewords alternately with 0xEC and 0x11, since 0xEC xor 0xFD =
        // 0x11.
        var pad = 0xEC; var i = bits.size / 8
        while (i < capacity) { out[i++] = pad.toByte(); pad = pad xor 0xFD }  // pad codewords
        return out
    }

    // --- error-correction interleaving -----------------------------------------------------

    private fun interleave(data: ByteArray, spec: Spec): ByteArray {
        val dataBlocks = ArrayList<ByteArray>()
        var off = 0
        // Cuts the data into blocks in group order; v9 yields three blocks of 36 bytes followed by
        // two of 37.
        for ((count, len) in spec.groups) repeat(count) {
            dataBlocks.add(data.copyOfRange(off, off + len)); off += len
        }
        val gen = generator(spec.ecPerBlock)
        val ecBlocks = dataBlocks.map { remainder(it, gen) }

        val out = ArrayList<Byte>()
        val maxData = dataBlocks.maxOf { it.size }
        // Takes byte i from each block in turn. Shorter blocks drop out once exhausted, so longer
        // blocks contribute the final data bytes.
        for (i in 0 until maxData) for (b in dataBlocks) if (i < b.size) out.add(b[i])
        // All error-correction blocks have the same length, so they interleave without a size
        // check.
        for (i in 0 until spec.ecPerBlock) for (b in ecBlocks) out.add(b[i])
        return out.toByteArray()
    }

    // --- GF(256) Reed-Solomon --------------------------------------------------------------

    private fun gfMul(a: Int, b: Int): Int {
        var x = a; var y = b; var r = 0
        while (y != 0) {
            // Shift-and-add multiplication in GF(256); any overflow past bit 7 is reduced by xor
            // with 0x11D.
            if (y and 1 != 0) r = r xor x
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
            y = y ushr 1
        }
        return r
    }

    /** Generator polynomial of degree [degree], returned as coefficients highest-first (leading 1 omitted). */
    private fun generator(degree: Int): IntArray {
        var result = IntArray(degree)
        result[degree - 1] = 1
        var root = 1
        // Each pass multiplies the running polynomial by (x + root), with root taking successive
        // powers of 2.
        for (i in 0 until degree) {
            // multiply result by (x + root)
            for (j in 0 until degree) {
                result[j] = gfMul(result[j], root)
                if (j + 1 < degree) result[j] = result[j] xor result[j + 1]
            }
            root = gfMul(root, 2)
        }
        return result
    }

    private fun remainder(data: ByteArray, gen: IntArray): ByteArray {
        val rem = IntArray(gen.size)
        for (d in data) {
            // Polynomial long division done as a shift register: the leading remainder term
            // combined with the next data byte becomes the factor for the generator's
            // contribution.
            val factor = (d.toInt() and 0xFF) xor rem[0]
            for (i in 0 until rem.size - 1) rem[i] = rem[i + 1]
            rem[rem.size - 1] = 0
            for (i in rem.indices) rem[i] = rem[i] xor gfMul(gen[i], factor)
        }
        return ByteArray(rem.size) { rem[it].toByte() }
    }

    // --- matrix construction ---------------------------------------------------------------

    private class Grid(val size: Int) {
        val dark = BooleanArray(size * size)
        val fn = BooleanArray(size * size) // function-pattern cells (excluded from masking)
        fun set(x: Int, y: Int, v: Boolean, function: Boolean = true) { dark[y * size + x] = v; if (function) fn[y * size + x] = true }
    }

    private fun build(version: Int, codewords: ByteArray): QrMatrix {
        // Edge length grows by 4 modules per version, from 21 at v1 to 57 at v10.
        val size = version * 4 + 17
        val g = Grid(size)
        drawFunctionPatterns(g, version)
        placeData(g, codewords)
        var bestMask = 0; var bestPenalty = Int.MAX_VALUE; var best: BooleanArray? = null
        for (mask in 0..7) {
            // Each mask works on a fresh copy of the unmasked grid, including its fn flags, so
            // masks never stack.
            val trial = Grid(size).also { System.arraycopy(g.dark, 0, it.dark, 0, g.dark.size); System.arraycopy(g.fn, 0, it.fn, 0, g.fn.size) }
            applyMask(trial, mask)
            drawFormat(trial, mask)
            val p = penalty(trial.dark, size)
            // Only a strictly lower penalty replaces the current best, so on ties the lower mask
            // number wins.
            if (p < bestPenalty) { bestPenalty = p; bestMask = mask; best = trial.dark }
        }
        check(bestMask in 0..7)
        return QrMatrix(size, best!!)
    }

    private fun drawFunctionPatterns(g: Grid, version: Int) {
        val n = g.size
        fun finder(cx: Int, cy: Int) {
            // Draws a 9x9 area around each centre, clipped to the grid. Ring distances 0, 1 and 3
            // are dark; 2 and 4 are light, and ring 4 serves as the separator.
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx; val y = cy + dy
                if (x !in 0 until n || y !in 0 until n) continue
                val d = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
                g.set(x, y, d != 2 && d != 4)
            }
        }
        // timing
        for (i in 0 until n) { g.set(6, i, i % 2 == 0); g.set(i, 6, i % 2 == 0) }
        finder(3, 3); finder(n - 4, 3); finder(3, n - 4)
        // alignment
        val pos = ALIGN[version - 1]
        for (i in pos.indices) for (j in pos.indices) {
            // Skips the three grid positions that would collide with the finder corners.
            if ((i == 0 && j == 0) || (i == 0 && j == pos.size - 1) || (i == pos.size - 1 && j == 0)) continue
            val cx = pos[i]; val cy = pos[j]
            for (dy in -2..2) for (dx in -2..2)
                // Alignment patterns get a dark centre, a light ring and a dark outer ring.
                g.set(cx + dx, cy + dy, maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 1)
        }
        // dark module + reserve format area (drawn properly after masking)
        drawFormat(g, 0)
        // version info for v7+
        if (version >= 7) {
            var rem = version
            // Computes 12 check bits for the 6-bit version; the 18 bits fill a 3x6 block near the
            // top-right and its transpose near the bottom-left.
            repeat(12) { rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25) }
            val bits = (version shl 12) or rem
            for (i in 0..17) {
                val bit = (bits ushr i) and 1 == 1
                val a = n - 11 + (i % 3); val b = i / 3
                g.set(a, b, bit); g.set(b, a, bit)
            }
        }
    }

    private fun drawFormat(g: Grid, mask: Int) {
        val n = g.size
        // EC level M = 0b00; format data 5 bits = level(2) + mask(3); BCH(15,5) + mask pattern.
        val data = (0b00 shl 3) or mask
        var rem = data
        repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
        // Five data bits plus ten BCH remainder bits make 15 bits, xored with the fixed mask
        // pattern.
        val bits = ((data shl 10) or rem) xor 0x5412
        fun bit(i: Int) = (bits ushr i) and 1 == 1
        // copy 1
        for (i in 0..5) g.set(8, i, bit(i))
        // Row and column 6 hold timing patterns, so the first copy skips them.
        g.set(8, 7, bit(6)); g.set(8, 8, bit(7)); g.set(7, 8, bit(8))
        for (i in 9..14) g.set(14 - i, 8, bit(i))
        // copy 2
        for (i in 0..7) g.set(n - 1 - i, 8, bit(i))
        for (i in 8..14) g.set(8, n - 15 + i, bit(i))
        // The dark module at (8, n-8) is set last, so format bits never overwrite it.
        g.set(8, n - 8, true) // dark module
    }

    private fun placeData(g: Grid, data: ByteArray) {
        val n = g.size
        var bitIndex = 0
        val totalBits = data.size * 8
        var upward = true
        var col = n - 1
        // Column pairs are walked right to left, alternating upward and downward. Column 6 is
        // skipped so the pair to its left starts at column 5.
        while (col >= 1) {
            if (col == 6) col--
            val rows = if (upward) (n - 1 downTo 0) else (0 until n)
            for (y in rows) for (dx in 0..1) {
                val x = col - dx
                if (g.fn[y * n + x]) continue
                // Cells left after all codeword bits are placed stay light, apart from masking.
                if (bitIndex < totalBits) {
                    // Bits are taken most significant first within each codeword.
                    val bit = (data[bitIndex ushr 3].toInt() ushr (7 - (bitIndex and 7))) and 1 == 1
                    g.dark[y * n + x] = bit
                    bitIndex++
                }
            }
            upward = !upward
            col -= 2
        }
    }

    private fun applyMask(g: Grid, mask: Int) {
        val n = g.size
        // Each mask is a condition on column x and row y; applyMask flips only non-function cells
        // where it holds.
        fun cond(x: Int, y: Int) = when (mask) {
            0 -> (x + y) % 2 == 0
            1 -> y % 2 == 0
            2 -> x % 3 == 0
            3 -> (x + y) % 3 == 0
            4 -> (x / 3 + y / 2) % 2 == 0
            5 -> (x * y) % 2 + (x * y) % 3 == 0
            6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
            else -> (((x + y) % 2) + (x * y) % 3) % 2 == 0
        }
        for (y in 0 until n) for (x in 0 until n) {
            if (!g.fn[y * n + x] && cond(x, y)) g.dark[y * n + x] = !g.dark[y * n + x]
        }
    }

    // --- mask penalty (rules 1-4) ----------------------------------------------------------

    private fun penalty(m: BooleanArray, n: Int): Int {
        var p = 0
        fun at(x: Int, y: Int) = m[y * n + x]
        // Rule 1: runs of 5+ modules
        for (a in 0 until n) for (horizontal in listOf(true, false)) {
            var run = 1
            for (b in 1 until n) {
                val cur = if (horizontal) at(b, a) else at(a, b)
                val prev = if (horizontal) at(b - 1, a) else at(a, b - 1)
                // A run of length r ≥ 5 scores r - 2, so a run of 5 adds 3 and a run of 6 adds 4.
                if (cur == prev) run++ else { if (run >= 5) p += run - 2; run = 1 }
            }
            if (run >= 5) p += run - 2
        }
        // Rule 2: 2x2 blocks of the same colour
        for (y in 0 until n - 1) for (x in 0 until n - 1) {
            val c = at(x, y)
            if (c == at(x + 1, y) && c == at(x, y + 1) && c == at(x + 1, y + 1)) p += 3
        }
        // Rule 3: finder-like 1:1:3:1:1 patterns
        val pat1 = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
        val pat2 = pat1.reversedArray()
        // Scans every 11-module window in each row and column against both orientations, adding 40
        // for each match.
        for (a in 0 until n) for (horizontal in listOf(true, false)) {
            for (s in 0..n - 11) {
                var m1 = true; var m2 = true
                for (k in 0 until 11) {
                    val v = if (horizontal) at(s + k, a) else at(a, s + k)
                    if (v != pat1[k]) m1 = false
                    if (v != pat2[k]) m2 = false
                }
                if (m1) p += 40
                if (m2) p += 40
            }
        }
        // Rule 4: dark-module proportion
        val dark = m.count { it }
        // Integer percentages are used here; for example, 43% dark gives |43 - 50| / 5 = 1, which
        // adds 10.
        val percent = dark * 100 / (n * n)
        val k = kotlin.math.abs(percent - 50) / 5
        p += k * 10
        return p
    }
}
