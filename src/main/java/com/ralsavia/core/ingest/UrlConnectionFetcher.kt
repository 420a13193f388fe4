package com.ralsavia.core.ingest

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.util.zip.GZIPInputStream
import org.tukaani.xz.XZInputStream

/**
 * [HttpFetcher] backed by [HttpURLConnection]: streams the body, follows up
 * to 5 redirects, advertises gzip, and decompresses gzip and `.xz` bodies on
 * the fly.
 *
 * The returned stream owns the connection: closing it disconnects too.
 */
class UrlConnectionFetcher(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
    private val userAgent: String = "Mozilla/5.0 (Linux; Android TV) RalsaVia",
) : HttpFetcher, HeaderHttpFetcher {

    override fun open(url: String): InputStream = open(url, emptyMap())

    override fun open(url: String, headers: Map<String, String>): InputStream {
        var target = url.trim()
        // `file:` URIs are read from local disk.
        if (target.startsWith("file:", ignoreCase = true)) return openFile(target)
        // Caller-supplied headers are dropped the moment we follow to a
        // different host, so they never leak to another server.
        var sendHeaders = headers
        var hops = 0
        while (true) {
            val conn = connect(target, sendHeaders)
            val code = try {
                // Reading the status can throw on network errors, so the connection is released
                // before rethrowing.
                conn.responseCode
            } catch (e: IOException) {
                conn.disconnect()
                throw e
            }
            if (code in 200..299) return wrap(conn)
            if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) {
                conn.disconnect()
                throw HttpStatusException(code)
            }
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // Up to MAX_REDIRECTS hops are followed. The next redirect, or one without a Location,
            // fails with that redirect's status code.
            if (location == null || ++hops > MAX_REDIRECTS) throw HttpStatusException(code)
            // A relative Location resolves against the current URL, not the first one.
            val next = URI(target).resolve(location)
            if (next.host != URI(target).host) sendHeaders = emptyMap()
            target = next.toString()
        }
    }

    private fun openFile(target: String): InputStream {
        val file = try {
            File(URI(target))
        } catch (e: Exception) {
            // URI or File rejects a malformed link.
            throw IOException("Malformed link")
        }
        val raw = try {
            // The mark/reset support of the buffer lets unwrapCompressed peek at the head without
            // losing bytes.
            BufferedInputStream(FileInputStream(file), 64 * 1024)
        } catch (e: IOException) {
            // FileInputStream throws java.io.FileNotFoundException (an IOException).
            throw IOException("Could not read the file")
        }
        // Close the file if sniffing or decompressing fails.
        return try {
            unwrapCompressed(raw)
        } catch (e: IOException) {
            raw.close()
            throw e
        }
    }

    private fun connect(target: String, headers: Map<String, String>): HttpURLConnection {
        val conn = try {
            URL(target).openConnection() as HttpURLConnection
        } catch (e: ClassCastException) {
            // URL.openConnection() only ever returns an HttpURLConnection for
            // http/https, so a ClassCastException here is an unsupported scheme.
            throw IOException("Only http and https links are supported")
        } catch (e: MalformedURLException) {
            // An unparseable string (e.g. "not a url") throws this instead.
            throw IOException("Malformed link")
        }
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        // The loop above handles redirects itself, so it can count hops and drop headers when the
        // host changes.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("User-Agent", userAgent)
        conn.setRequestProperty("Accept-Encoding", "gzip")
        conn.setRequestProperty("Accept", "*/*")
        // These are set after the defaults, so caller headers override User-Agent, Accept-Encoding
        // or Accept.
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        return conn
    }

    private fun wrap(conn: HttpURLConnection): InputStream {
        val raw = try {
            BufferedInputStream(conn.inputStream, 64 * 1024)
        } catch (e: IOException) {
            conn.disconnect()
            throw e
        }
        // A gzip Content-Encoding forces gunzip even when the head bytes do not match.
        val gzipHeader = conn.contentEncoding?.equals("gzip", ignoreCase = true) == true
        // Close the stream and the connection if sniffing or decompressing fails.
        val body = try {
            unwrapCompressed(raw, gzipHeader)
        } catch (e: IOException) {
            try {
                raw.close()
            } finally {
                conn.disconnect()
            }
            throw e
        }
        return object : FilterInputStream(body) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    // This runs even when closing the body throws, so a failing close still
                    // disconnects.
                    conn.disconnect()
                }
            }
        }
    }

    private companion object {
        private const val MAX_REDIRECTS = 5
        // xz container magic (\xFD 7zXZ \0).
        private val XZ_MAGIC = intArrayOf(0xFD, '7'.code, 'z'.code, 'X'.code, 'Z'.code, 0x00)

        /** Gunzips if [forceGzip] or the stream head is a gzip record; unwraps
         * xz by magic; a plain body passes through. */
        fun unwrapCompressed(raw: BufferedInputStream, forceGzip: Boolean = false): InputStream {
            // The mark limit of 8 covers the 6 bytes read, so reset succeeds. A body shorter than
            // that reads -1 entries and passes through as plain.
            raw.mark(8)
            val head = IntArray(XZ_MAGIC.size) { raw.read() }
            raw.reset()
            val isGzip = forceGzip || (head[0] == 0x1F && head[1] == 0x8B)
            return when {
                isGzip -> GZIPInputStream(raw, 64 * 1024)
                head.contentEquals(XZ_MAGIC) -> XZInputStream(raw)
                else -> raw
            }
        }
    }
}
