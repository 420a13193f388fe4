package com.ralsavia.core.pairing

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A tiny single-use HTTP server for companion pairing.
 *
 * The caller picks the bind address.
 *
 * Raw `java.net.ServerSocket` with hand-rolled HTTP/1.1: one GET serves the form
 * and one POST accepts it.
 */
class PairingServer(
    private val bindAddress: InetAddress? = null,
    private val port: Int = 0,
    private val onSubmission: (PairingSubmission) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
    private val ttlMillis: Long = TTL_MILLIS,
    private val readTimeoutMillis: Int = READ_TIMEOUT_MILLIS,
) {
    @Volatile
    var code: String = ""
        private set

    private val lock = Any()
    private var createdAt = 0L
    private var server: ServerSocket? = null
    private val running = AtomicBoolean(false)

    // Per-connection isolation: each accepted socket is handled on its own
    // thread from a cached pool, so a client that connects and never sends bytes
    // can only stall its own worker, never accept() or anyone else. Daemon
    // threads so they can't keep the process alive. stop() shuts it down, so
    // each start() makes its own.
    private var pool: ExecutorService = newPool()

    /** The port actually bound, or -1 when not started. */
    val boundPort: Int get() = server?.localPort ?: -1

    /** The one-use open URL for this session. */
    fun urlFor(host: String): String = "http://$host:$boundPort/s/$code"

    /** Generate a fresh session, bind, and begin accepting. Returns the code. */
    fun start(): String {
        synchronized(lock) {
            check(!running.get()) { "already started" }
            code = newCode()
            createdAt = clock()
            used = false
            if (pool.isShutdown) pool = newPool()
            val ss = ServerSocket()
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(bindAddress, port), 16)
            server = ss
            running.set(true)
            Thread({ acceptLoop(ss) }, "pairing-accept").apply { isDaemon = true }.start()
        }
        return code
    }

    fun stop() {
        running.set(false)
        synchronized(lock) {
            try { server?.close() } catch (_: Exception) { }
            server = null
        }
        pool.shutdownNow()
    }

    private var used = false

    private fun newPool(): ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "pairing").apply { isDaemon = true }
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (running.get()) {
            val s = try { ss.accept() } catch (_: Exception) { return /* closed */ }
            // Hand the accepted socket to a worker so a slow/stalled client can
            // never block accepting others. shutdownNow() on stop() interrupts it.
            try { pool.execute { handle(s) } } catch (_: Exception) { closeQuietly(s) }
        }
    }

    private fun handle(socket: Socket) {
        socket.use { s ->
            try {
                s.soTimeout = readTimeoutMillis
                // One deadline for the WHOLE request: the per-read soTimeout above
                // only bounds a gap between bytes, so a client trickling a byte
                // every few seconds could hold this worker indefinitely. Every read
                // helper checks this cumulative deadline.
                val deadline = System.nanoTime() + readTimeoutMillis * 1_000_000L
                serve(s, deadline)
            } catch (e: SocketTimeoutException) {
                try {
                    respond(s, 408, "Request Timeout", TEXT, "Request timed out")
                } catch (_: Throwable) { }
            } catch (_: Exception) {
                // Client dropped / malformed — nothing to recover.
            }
        }
    }

    private fun serve(s: Socket, deadline: Long) {
        val input = s.getInputStream()
        val head = readHead(input, deadline) ?: run {
            respond(s, 431, "Request Header Fields Too Large", TEXT, "Headers too large")
            return
        }
        val lines = head.split("\r\n")
        val requestLine = lines[0].split(' ')
        if (requestLine.size != 3 || !requestLine[2].startsWith("HTTP/1.")) {
            respond(s, 400, "Bad Request", TEXT, "Bad request")
            return
        }
        val method = requestLine[0]
        val path = requestLine[1].substringBefore('?')

        val headers = HashMap<String, String>()
        for (l in lines.drop(1)) {
            val i = l.indexOf(':')
            if (i > 0) headers[l.substring(0, i).trim().lowercase()] = l.substring(i + 1).trim()
        }

        // Only the session code is a valid path. Everything else is the same
        // single-use 404 — no oracle for probing the endpoint.
        val given = path.takeIf { it.startsWith("/s/") }?.removePrefix("/s/")
        if (given == null) {
            notFound(s)
            return
        }

        when (method) {
            "GET" -> if (valid(given)) page(s, 200, PairingPages.form(code)) else notFound(s)

            "POST" -> {
                if (headers["transfer-encoding"] != null) {
                    respond(s, 411, "Length Required", TEXT, "Length required")
                    return
                }
                val len = headers["content-length"]?.toIntOrNull() ?: run {
                    respond(s, 411, "Length Required", TEXT, "Length required")
                    return
                }
                if (len < 0) { respond(s, 400, "Bad Request", TEXT, "Bad request"); return }
                if (len > MAX_BODY) { respond(s, 413, "Payload Too Large", TEXT, "Body too large"); return }
                val type = headers["content-type"].orEmpty().lowercase()
                if (!type.startsWith("application/x-www-form-urlencoded")) {
                    respond(s, 415, "Unsupported Media Type", TEXT, "Unsupported content type")
                    return
                }
                if (!valid(given)) { notFound(s); return }
                val body = readBody(input, len, deadline)
                val fields = parseForm(body.toString(Charsets.UTF_8))

                val (submission, error) = validate(fields)
                if (submission == null) {
                    page(s, 400, PairingPages.form(code, error))
                    return
                }
                // Atomic single-use: re-check under the lock so two racing
                // submissions can't both pass the validity check.
                val claimed = synchronized(lock) {
                    if (!valid(given)) false else { used = true; true }
                }
                if (!claimed) { notFound(s); return }
                onSubmission(submission)
                page(s, 200, PairingPages.sent())
            }

            else -> respond(
                s, 405, "Method Not Allowed", TEXT, "Method not allowed",
                extraHeaders = "Allow: GET, POST\r\n",
            )
        }
    }

    private fun valid(given: String): Boolean = synchronized(lock) {
        running.get() && !used &&
            (clock() - createdAt) < ttlMillis &&
            MessageDigest.isEqual(given.toByteArray(Charsets.UTF_8), code.toByteArray(Charsets.UTF_8))
    }

    /** Read until the terminator that ends the header block, or null if it's too big. */
    private fun readHead(input: InputStream, deadline: Long): String? {
        val buf = ByteArrayOutputStream()
        val tail = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        var matched = 0
        while (true) {
            checkDeadline(deadline)
            val b = input.read()
            if (b < 0) throw EOFException()
            buf.write(b)
            if (buf.size() > MAX_HEAD) return null
            // Track how much of the terminator has been matched so far.
            matched = when {
                b.toByte() == tail[matched] -> matched + 1
                b.toByte() == tail[0] -> 1
                else -> 0
            }
            if (matched == 4) break
        }
        return String(buf.toByteArray(), Charsets.ISO_8859_1).dropLast(4)
    }

    private fun readBody(input: InputStream, len: Int, deadline: Long): ByteArray {
        val out = ByteArray(len)
        var off = 0
        while (off < len) {
            checkDeadline(deadline)
            val r = input.read(out, off, len - off)
            if (r < 0) throw EOFException()
            off += r
        }
        return out
    }

    /** Fail the connection once the whole-request deadline has passed. */
    private fun checkDeadline(deadline: Long) {
        if (System.nanoTime() > deadline) throw SocketTimeoutException()
    }

    private fun parseForm(body: String): Map<String, String> {
        val map = HashMap<String, String>()
        for (pair in body.split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val k = if (i < 0) pair else pair.substring(0, i)
            val v = if (i < 0) "" else pair.substring(i + 1)
            try {
                map[URLDecoder.decode(k, Charsets.UTF_8)] =
                    URLDecoder.decode(v, Charsets.UTF_8).trim()
            } catch (_: IllegalArgumentException) { /* skip a malformed pair */ }
        }
        return map
    }

    /** Validate a decoded field set, returning the submission or a user-facing error. */
    private fun validate(f: Map<String, String>): Pair<PairingSubmission?, String> {
        fun field(name: String) = f[name].orEmpty()

        // An http(s) URL of bounded length with no whitespace or control characters.
        fun httpUrl(v: String): Boolean =
            v.length <= MAX_FIELD &&
                (v.startsWith("http://") || v.startsWith("https://")) &&
                v.length > "https://".length &&
                v.none { it.isWhitespace() || it.isISOControl() }

        val epg = field("epg")
        if (epg.isNotEmpty() && !httpUrl(epg)) {
            return null to "The EPG address must start with http:// or https://."
        }
        val rules = field("rules")
        if (rules.length > MAX_RULES) return null to "The rules file is too large."
        if (rules.isNotEmpty() && !rules.startsWith("{")) {
            return null to "The rules should be the JSON from the EPG tool."
        }

        val source = when (field("type")) {
            "m3u" -> field("m3u").let {
                if (!httpUrl(it)) return null to "Enter the M3U address, starting with http:// or https://."
                PairingSource.M3u(it)
            }
            "xtream" -> {
                val server = field("server")
                val user = field("username")
                val pass = field("password")
                if (!httpUrl(server)) return null to "Enter the server address, starting with http:// or https://."
                if (user.isEmpty() || user.length > MAX_FIELD) return null to "Enter your username."
                if (pass.isEmpty() || pass.length > MAX_FIELD) return null to "Enter your password."
                PairingSource.Xtream(server, user, pass)
            }
            "stalker" -> {
                val portal = field("portal")
                val mac = field("mac").uppercase().replace('-', ':')
                if (!httpUrl(portal)) return null to "Enter the portal address, starting with http:// or https://."
                if (!MAC.matches(mac)) return null to "Enter the MAC address like 00:1A:79:00:00:00."
                PairingSource.Stalker(portal, mac)
            }
            else -> return null to "Choose a playlist type."
        }
        return PairingSubmission(source, epg.ifEmpty { null }, rules.ifEmpty { null }) to ""
    }

    private fun notFound(s: Socket) = page(s, 404, PairingPages.notFound())

    private fun page(s: Socket, status: Int, html: String) {
        val reason = REASONS[status] ?: ""
        respond(s, status, reason, "text/html; charset=utf-8", html)
    }

    private fun respond(
        s: Socket,
        status: Int,
        reason: String,
        type: String,
        body: String,
        extraHeaders: String = "",
    ) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val headers = buildString {
            append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
            append("Content-Type: ").append(type).append("\r\n")
            append("Content-Length: ").append(bytes.size).append("\r\n")
            append("Connection: close\r\n")
            append("Cache-Control: no-store\r\n")
            append("X-Content-Type-Options: nosniff\r\n")
            append("Referrer-Policy: no-referrer\r\n")
            append(
                "Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; " +
                    "script-src 'unsafe-inline'; form-action 'self'\r\n",
            )
            append(extraHeaders)
            append("\r\n")
        }
        s.getOutputStream().apply {
            write(headers.toByteArray(Charsets.ISO_8859_1))
            write(bytes)
            flush()
        }
    }

    private fun closeQuietly(s: Socket) { try { s.close() } catch (_: Exception) { } }

    companion object {
        /** 8 chars ≈ 40 bits within the 10-minute single-session window. */
        private const val CODE_LENGTH = 8
        /** Unambiguous characters: no 0/o, 1/l. */
        private const val ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"

        const val TTL_MILLIS = 10L * 60 * 1000
        const val READ_TIMEOUT_MILLIS = 5_000
        const val MAX_BODY = 128 * 1024
        /** Room for the headers. */
        private const val MAX_HEAD = 8 * 1024
        const val MAX_RULES = 64 * 1024
        /** Per free-text field (URL / username / password). */
        private const val MAX_FIELD = 2048

        private const val TEXT = "text/plain; charset=utf-8"
        private val MAC = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
        private val REASONS = mapOf(
            200 to "OK", 400 to "Bad Request", 404 to "Not Found",
        )

        private val random = SecureRandom()

        /** A fresh session code drawn from SecureRandom. */
        internal fun newCode(): String = buildString {
            repeat(CODE_LENGTH) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        }
    }
}
