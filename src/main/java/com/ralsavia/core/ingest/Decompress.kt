package com.ralsavia.core.ingest

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * Transparent gzip on a stream. Sniffs the gzip magic bytes so plain and compressed sources
 * both flow through the same reader.
 */
object Decompress {
    /** Wraps [input] in a [GZIPInputStream] iff its first two bytes are the gzip magic (1f 8b). */
    @Throws(IOException::class)
    fun maybeGzip(input: InputStream): InputStream {
        val buffered = if (input.markSupported()) input else BufferedInputStream(input)
        buffered.mark(2)
        val b0 = buffered.read()
        val b1 = buffered.read()
        // Reset so the gzip reader sees the magic bytes itself. Callers must read the returned
        // stream, not input.
        buffered.reset()
        // A stream shorter than two bytes reads -1 and passes through unwrapped.
        return if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(buffered) else buffered
    }
}
