package com.ralsavia.feature.dvr

import com.ralsavia.core.ingest.HlsParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * Records a stream to a file. HLS sources are followed playlist by playlist;
 * anything else is copied as a raw byte stream, reconnecting when it drops.
 */
class StreamRecorder(
    private val now: () -> Instant = { Instant.now() },
    private val maxRetries: Int = 3,
    /** Refuse to start a recording with less free space than this. */
    internal val minFreeBytes: Long = 100L shl 20,   // 100 MB
) {

    suspend fun record(
        url: String,
        file: File,
        endAt: Instant,
        onProgress: suspend (bytesWritten: Long) -> Unit,
    ): RecordOutcome = withContext(Dispatchers.IO) {

        // Check free space before opening a connection.
        val dir = file.parentFile
        if (dir != null && dir.usableSpace < minFreeBytes) {
            // The existing file length is reported, because an earlier session may already have
            // written data.
            return@withContext RecordOutcome.Failed(
                "disk_full", file.length())
        }

        val sink: Sink = try {
            Sink(file, onProgress)
        } catch (e: IOException) {
            // Opening the output stream failed, so nothing was written in this call.
            return@withContext RecordOutcome.Failed("write_failed", 0)
        }

        try {
            val failure = if (HlsParser.isHlsUrl(url)) {
                recordHls(url, sink, endAt)
            } else {
                recordRaw(url, sink, endAt)
            }
            // Forced so the final count reaches onProgress even within the throttle window.
            sink.report(force = true)
            if (failure != null) RecordOutcome.Failed(failure, sink.bytes)
            else RecordOutcome.Completed(sink.bytes)
        } catch (e: SinkException) {
            sink.report(force = true)
            RecordOutcome.Failed(e.code, sink.bytes)
        } finally {
            sink.close()
        }
    }

    /**
     * Plain transport streams. A dropped connection is reopened until `endAt`;
     * a retry that got real data for long enough resets the failure count.
     */
    internal suspend fun recordRaw(url: String, sink: Sink, endAt: Instant): String? {
        var failures = 0
        while (now().isBefore(endAt)) {
            val opened = System.currentTimeMillis()
            val before = sink.bytes
            try {
                copyOnce(url, sink, endAt)
            } catch (e: IOException) {
                // reconnect below
            }
            // A read cut short by the cancellation handler's disconnect arrives here as an
            // IOException. This check turns it back into cancellation so it is not counted as a
            // dropped stream.
            currentCoroutineContext().ensureActive()
            // If the horizon passed during the copy, the drop does not matter and the recording
            // counts as completed.
            if (!now().isBefore(endAt)) return null

            // A run that produced data for long enough sets the failure count
            // back to one; any other run adds to it.
            val produced = sink.bytes > before
            val long = System.currentTimeMillis() - opened >= HEALTHY_AFTER_MS
            // The failure count resets to 1, not 0, so the next wait is still RETRY_DELAY_MS. With
            // maxRetries = 3, consecutive bad runs wait 2 s, 4 s and 6 s, and the fourth returns
            // "stream_lost".
            failures = if (produced && long) 1 else failures + 1
            if (failures > maxRetries) return "stream_lost"
            delay(RETRY_DELAY_MS * failures)
        }
        return null  // reached endAt — that's a completed recording, not a failure
    }

    private suspend fun copyOnce(url: String, sink: Sink, endAt: Instant) {
        val conn = open(url)
        // The read loop blocks inside read(); without this, cancelling the
        // coroutine leaves the download running.
        @OptIn(InternalCoroutinesApi::class)
        val handle = currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { conn.disconnect() }
        try {
            conn.inputStream.use { input ->
                val buf = ByteArray(64 * 1024)
                while (now().isBefore(endAt)) {
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buf)
                    // A normal end of stream before endAt still goes through the outer loop's
                    // failure counting.
                    if (n < 0) return   // stream ended — retry in outer loop
                    sink.write(buf, n)
                    sink.report()
                }
            }
        } finally {
            handle.dispose()
            conn.disconnect()
        }
    }

    /**
     * HLS. We follow the playlist, pulling segments we have not yet seen, and
     * stop when the playlist has `EXT-X-ENDLIST` or the horizon passes.
     */
    internal suspend fun recordHls(url: String, sink: Sink, endAt: Instant): String? {
        var failures = 0
        var mediaUrl = url
        var lastSeq = -1L
        var initWritten = false
        var masterHops = 0

        while (now().isBefore(endAt)) {
            currentCoroutineContext().ensureActive()
            try {
                val pl = HlsParser.parse(fetchText(mediaUrl), mediaUrl)

                if (pl.isMaster) {
                    val best = HlsParser.bestVariant(pl)
                    // Follow at most three master hops, so a chain of masters
                    // cannot loop forever.
                    if (best == null || masterHops >= 3) return "unsupported"
                    mediaUrl = best.uri
                    masterHops++
                    continue
                }
                if (pl.encrypted) {
                    // We don't hold keys, so encrypted playlists are not recorded.
                    return "unsupported"
                }

                // The init segment is written once, before the first media segment.
                pl.initUri?.takeIf { !initWritten }?.let {
                    val init = fetchBytes(it)
                    sink.write(init, init.size)
                }
                initWritten = true

                // lastSeq advances one segment at a time. After an IOException part-way through,
                // the next pass skips segments already written instead of duplicating them.
                val fresh = pl.segments.filter { it.sequence > lastSeq }
                for (seg in fresh) {
                    if (!now().isBefore(endAt)) break
                    val bytes = fetchBytes(seg.uri)
                    sink.write(bytes, bytes.size)
                    sink.report()
                    lastSeq = seg.sequence
                }
                // Reset only after a complete pass. A pass that fails part-way keeps adding to the
                // count.
                failures = 0

                if (pl.ended) return null

                // Poll at half the playlist's target duration, clamped to 1–5 s.
                delay((pl.targetDurationSec * 500L).coerceIn(1000, 5000))
            } catch (e: IOException) {
                // Same as in recordRaw: a cancelled fetch must end the loop, not be counted as a
                // network failure.
                currentCoroutineContext().ensureActive()
                failures++
                if (failures > maxRetries) return "stream_lost"
                delay(RETRY_DELAY_MS * failures)
            }
        }
        return null
    }

    private suspend fun fetchBytes(url: String): ByteArray {
        val conn = open(url)
        @OptIn(InternalCoroutinesApi::class)
        val handle = currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { conn.disconnect() }
        try {
            return conn.inputStream.use { readAll(it) }
        } finally {
            handle.dispose()
            conn.disconnect()
        }
    }

    private suspend fun fetchText(url: String): String =
        fetchBytes(url).toString(Charsets.UTF_8)

    private fun readAll(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(32 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    private fun open(url: String): HttpURLConnection {
        // HttpURLConnection does not follow redirects across protocols.
        // Follow manually.
        var current = url
        // One initial request plus up to MAX_REDIRECTS redirects, so 6 responses in all. A 6th
        // redirect ends the loop and throws.
        repeat(MAX_REDIRECTS + 1) {
            val c = (URL(current).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "RalsaVia/1.0")
            }
            val code = c.responseCode
            // The caller owns the returned connection and must disconnect it.
            if (code in 200..299) return c
            if (code in 301..303 || code == 307 || code == 308) {
                val loc = c.getHeaderField("Location")
                c.disconnect()
                if (loc.isNullOrBlank()) throw IOException("redirect without location")
                // Location may be relative, so it is resolved against the URL that returned it.
                current = URL(URL(current), loc).toString()
                return@repeat
            }
            c.disconnect()
            throw IOException("http status $code")
        }
        throw IOException("too many redirects")
    }

    /** Owns the file and its progress reporting. */
    internal inner class Sink(
        val file: File,
        val onProgress: suspend (Long) -> Unit,
    ) {
        /**
         * The file is opened in append mode, so the count starts at the existing length and
         * progress covers the whole file.
         */
        var bytes: Long = file.length()   // resume continues the count
            private set
        private val out = FileOutputStream(file, true)
        private var lastReport = 0L

        fun write(buf: ByteArray, len: Int) {
            try {
                out.write(buf, 0, len)
            } catch (e: IOException) {
                val full = e.message?.contains("ENOSPC") == true ||
                    e.message?.contains("No space", true) == true ||
                    file.parentFile?.let { it.usableSpace < (1L shl 20) } == true
                throw SinkException(if (full) "disk_full" else "write_failed")
            }
            bytes += len
        }

        suspend fun report(force: Boolean = false) {
            val t = System.currentTimeMillis()
            // lastReport starts at 0, so the first call always reports.
            if (force || t - lastReport >= PROGRESS_EVERY_MS) {
                lastReport = t
                // Flush at most every PROGRESS_EVERY_MS unless forced.
                runCatching { out.flush() }
                onProgress(bytes)
            }
        }

        fun close() = runCatching { out.close() }
    }

    internal class SinkException(val code: String) : RuntimeException(code)

    private companion object {
        const val PROGRESS_EVERY_MS = 5_000L
        const val RETRY_DELAY_MS = 2_000L
        const val MAX_REDIRECTS = 5
        // A connection that delivered data for at least this long counts as healthy.
        const val HEALTHY_AFTER_MS = 30_000L
    }
}
