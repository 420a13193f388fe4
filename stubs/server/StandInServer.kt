/*
 * Stand-in IPTV servers (test code, not part of the app). The providers' servers can't be had here, so one
 * loopback HTTP server (JDK com.sun.net.httpserver) stands in for all of them, answering from the files of
 * a data folder (see Catalogue.kt and stubs/server/data):
 *
 *   GET  /player_api.php, /xmltv.php          Xtream Codes panel (XtreamPanel.kt)
 *   GET  /live/…, /movie/…, /series/…, /timeshift/…   Xtream stream paths, playing the media bytes
 *   GET  …/portal.php, …/server/load.php      Stalker portal (StalkerPortal.kt); /play/<token>/<id>.ts plays
 *   GET  /files/<name>[.gz|.xz]               a file of the data folder, gzip- or xz-compressed on request
 *                                             (@BASE@ in text files becomes http://<Host>; registry.json is the
 *                                             registry document of the update check and the guide helper)
 *   GET  /media/<anything>                    the media bytes
 *   GET  /hls/<live|vod>/<name>/index.m3u8    HLS: a master playlist, variants low.m3u8 and high.m3u8 with
 *                                             4-second segments <variant>-<n>.ts (vod: all parts of the media
 *                                             bytes and ENDLIST; live: a window that moves with the clock, each
 *                                             segment MPEG-TS of silent audio timed by its number, which plays)
 *   GET  /redirect/<n>/<path>                 302 to /redirect/<n-1>/<path>, and at 1 to /<path>
 *   POST /helper/chat                         the guide helper's chat endpoint: picks the offered candidates
 *                                             whose labels look like the quoted names in the question
 *
 * In tests:
 *   val server = StandInServer.start(port = 0, dataDir = File("stubs/server/data"))
 *   … "http://127.0.0.1:${server.port}" …
 *   server.stop()
 * start() also takes media (a file whose bytes the stream paths serve; by default 64 generated MPEG-TS null
 * packets, 12 032 bytes), guideToToday (default true: XMLTV dates move by whole days so the guide's first day
 * is today, UTC), bind (default 127.0.0.1) and log (one line per request).
 * From the command line: see Main.kt.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

class StandInServer private constructor(
    dataDir: File,
    mediaFile: File?,
    guideToToday: Boolean,
    private val log: (String) -> Unit,
) {
    private val cat = Catalogue(dataDir, guideToToday)
    private val xtream = XtreamPanel(cat)
    private val stalker = StalkerPortal(cat)
    private val media = mediaFile?.let { Media(it.readBytes()) } ?: Media.generated()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    private lateinit var server: HttpServer

    /** The bound port. */
    val port: Int get() = server.address.port

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            Reply.text(500, e.toString())
        }
        log("${ex.requestMethod} ${ex.requestURI} -> ${reply.code}")
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        val empty = reply.body.isEmpty() || ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(reply.code, if (empty) -1 else reply.body.size.toLong())
        if (!empty) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        val base = "http://$host"
        val seg = path.split('/').drop(1).map(::decode)
        if (ex.requestMethod == "POST") {
            return if (path == "/helper/chat") helper(ex.requestBody.readBytes()) else Reply.text(405, "Method not allowed")
        }
        return when {
            path == "/player_api.php" -> Reply.json(xtream.playerApi(q, host))
            path == "/xmltv.php" -> if (xtream.account(q["username"], q["password"]) == null) Reply.text(401, "Unauthorized")
                else Reply(200, cat.text("guide.xml", base)!!.toByteArray(), TYPES.getValue("xml"))
            path.endsWith("/portal.php") || path.endsWith("/server/load.php") ->
                stalker.answer(q, ex.requestHeaders.getFirst("Cookie"), ex.requestHeaders.getFirst("Authorization"), base)
            seg[0] in setOf("live", "movie", "series", "timeshift") -> xtream.stream(seg[0], seg.drop(1), media)
            seg[0] == "play" && seg.size == 3 ->
                if (stalker.mayPlay(seg[1], seg[2])) Reply(200, media.bytes, XtreamPanel.TS) else Reply.text(403, "Forbidden")
            seg[0] == "files" && seg.size == 2 -> file(seg[1], base)
            seg[0] == "media" -> Reply(200, media.bytes, XtreamPanel.TS)
            seg[0] == "hls" && seg.size == 4 -> hls(seg[1], seg[3])
            seg[0] == "redirect" && seg.size > 2 && seg[1].toIntOrNull() != null -> {
                val n = seg[1].toInt()
                val rest = path.substringAfter("/redirect/$n")
                Reply.redirect((if (n > 1) "/redirect/${n - 1}$rest" else rest) + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""))
            }
            else -> Reply.text(404, "Not found")
        }
    }

    private fun file(name: String, base: String): Reply {
        val plain = name.removeSuffix(".gz").removeSuffix(".xz")
        if ('/' in plain || plain.startsWith(".")) return Reply.text(404, "Not found")
        val ext = plain.substringAfterLast('.')
        val bytes = (if (ext in setOf("m3u", "m3u8", "xml", "json")) cat.text(plain, base)?.toByteArray()
            else File(cat.dir, plain).takeIf { it.isFile }?.readBytes()) ?: return Reply.text(404, "Not found")
        return when {
            name.endsWith(".gz") -> Reply(200, compress(bytes) { GZIPOutputStream(it) }, "application/gzip")
            name.endsWith(".xz") -> Reply(200, compress(bytes) { XZOutputStream(it, LZMA2Options()) }, "application/x-xz")
            else -> Reply(200, bytes, TYPES[ext] ?: "application/octet-stream")
        }
    }

    private fun compress(bytes: ByteArray, wrap: (ByteArrayOutputStream) -> java.io.OutputStream): ByteArray {
        val out = ByteArrayOutputStream()
        wrap(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    private fun hls(kind: String, file: String): Reply {
        val m = Regex("""(low|high)(?:-(\d+))?\.(m3u8|ts)""").matchEntire(file)
        val type = TYPES.getValue("m3u8")
        return when {
            kind != "live" && kind != "vod" -> Reply.text(404, "Not found")
            file == "index.m3u8" -> Reply(200, MASTER.toByteArray(), type)
            m == null || (m.groupValues[3] == "ts") == m.groupValues[2].isEmpty() -> Reply.text(404, "Not found")
            m.groupValues[3] == "ts" -> m.groupValues[2].toLong().let { n ->
                Reply(200, if (kind == "vod") media.part(n) else Media.silence(n, SEGMENT_SECONDS), XtreamPanel.TS)
            }
            else -> {
                val now = Instant.now().epochSecond / SEGMENT_SECONDS
                val range = if (kind == "vod") 0L until Media.PARTS else now - 2..now
                val text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n" +
                    "#EXT-X-MEDIA-SEQUENCE:${range.first}\n" +
                    range.joinToString("") { "#EXTINF:$SEGMENT_SECONDS.0,\n${m.groupValues[1]}-$it.ts\n" } +
                    (if (kind == "vod") "#EXT-X-ENDLIST\n" else "")
                Reply(200, text.toByteArray(), type)
            }
        }
    }

    /** The guide helper's chat stand-in: scores each offered candidate against the names the question quotes. */
    private fun helper(body: ByteArray): Reply {
        val root = runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }.getOrNull()
        val user = root?.list("messages")?.lastOrNull { it.str("role") == "user" }?.str("content")
            ?: return Reply.text(400, "Bad request")
        val names = Regex("\"([^\"]*)\"").findAll(user.substringBefore("\nCandidates:")).map { it.groupValues[1] }.toList()
        val picks = user.substringAfter("\nCandidates:", "").lines().filter { it.startsWith("- id=") }
            .map { line -> line.removePrefix("- id=").substringBefore(" | ") to line.substringAfter(" | ", "") }
            .map { (id, label) -> id to (names.maxOfOrNull { similarity(it, label) } ?: 0.0) }
            .filter { it.second >= 0.3 }.sortedByDescending { it.second }.take(3)
        val content = buildJsonObject {
            putJsonArray("suggestions") {
                picks.forEach { (id, score) -> addJsonObject { put("id", id); put("confidence", Math.round(score * 100) / 100.0) } }
            }
        }
        return Reply.json(buildJsonObject {
            put("object", "chat.completion"); put("model", root.str("model") ?: "stand-in")
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0); put("finish_reason", "stop")
                    putJsonObject("message") { put("role", "assistant"); put("content", content.toString()) }
                }
            }
        })
    }

    /** Dice coefficient of the letter pairs of two names (case, spaces and punctuation ignored). */
    private fun similarity(a: String, b: String): Double {
        fun pairs(s: String) = s.lowercase().filter(Char::isLetterOrDigit).windowed(2).toSet()
        val x = pairs(a)
        val y = pairs(b)
        return if (x.isEmpty() || y.isEmpty()) 0.0 else 2.0 * (x intersect y).size / (x.size + y.size)
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    companion object {
        private const val SEGMENT_SECONDS = 4
        private const val MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhigh.m3u8\n"
        private val TYPES = mapOf(
            "m3u" to "audio/x-mpegurl", "m3u8" to "application/vnd.apple.mpegurl", "xml" to "application/xml",
            "json" to "application/json", "ts" to XtreamPanel.TS,
        )

        fun start(
            port: Int = 0,
            dataDir: File = File("stubs/server/data"),
            media: File? = null,
            guideToToday: Boolean = true,
            bind: String = "127.0.0.1",
            log: (String) -> Unit = {},
        ): StandInServer = StandInServer(dataDir, media, guideToToday, log).apply {
            server = HttpServer.create(InetSocketAddress(bind, port), 0)
            server.executor = pool
            server.createContext("/") { handle(it) }
            server.start()
        }
    }
}

/** One HTTP answer. */
class Reply(val code: Int, val body: ByteArray, val type: String, val location: String? = null) {
    companion object {
        fun text(code: Int, text: String) = Reply(code, text.toByteArray(), "text/plain; charset=utf-8")
        fun json(body: JsonElement) = Reply(200, body.toString().toByteArray(), "application/json; charset=utf-8")
        fun redirect(location: String) = Reply(302, ByteArray(0), "text/plain", location)
    }
}

/** The bytes the stream paths play. */
class Media(val bytes: ByteArray) {
    /** Part [n] (modulo [PARTS]) of the bytes, cut at 188-byte packet bounds; parts 0..PARTS-1 make the whole. */
    fun part(n: Long): ByteArray {
        val per = ((bytes.size + 187) / 188 + PARTS - 1) / PARTS * 188
        val i = Math.floorMod(n, PARTS.toLong()).toInt()
        return bytes.copyOfRange(minOf(bytes.size, i * per), minOf(bytes.size, (i + 1) * per))
    }

    companion object {
        const val PARTS = 4

        /** 64 MPEG-TS null packets (PID 0x1FFF), each carrying its own index as payload. */
        fun generated() = Media(ByteArray(64 * 188) { i ->
            val packet = i / 188
            when (i % 188) {
                0 -> 0x47
                1 -> 0x1F
                2 -> 0xFF
                3 -> 0x10 or (packet % 16)
                else -> packet
            }.toByte()
        })

        /**
         * MPEG-TS of [seconds] of silent MPEG-1 Layer I audio (48 kHz mono, 32 kbit/s: 32-byte frames of 8 ms),
         * timed from n × [seconds], so that segment after segment plays on as one stream: a PAT, a PMT with one
         * audio stream (PID 0x101) and one PES of the frames.
         */
        fun silence(n: Long, seconds: Int): ByteArray {
            val frames = ByteArrayOutputStream()
            repeat(seconds * 125) { frames.write(byteArrayOf(-1, -1, 0x14, -64)); frames.write(ByteArray(28)) }
            val pts = n * seconds * 90_000 and 0x1FFFFFFFFL
            val header = byteArrayOf(0, 0, 1, -64, 0, 0, -128, -128, 5) + longArrayOf(
                0x21L or (pts shr 29 and 0x0EL), pts shr 22, pts shr 14 or 1L, pts shr 7, pts shl 1 or 1L,
            ).map { it.toByte() }
            val es = frames.toByteArray()
            val pes = header + es
            (8 + es.size).let { pes[4] = (it shr 8).toByte(); pes[5] = it.toByte() }
            val pat = byteArrayOf(0, -80, 13, 0, 1, -63, 0, 0, 0, 1, -31, 0)
            val pmt = byteArrayOf(2, -80, 18, 0, 1, -63, 0, 0, -1, -1, -16, 0, 3, -31, 1, -16, 0)
            return packets(0, byteArrayOf(0) + pat + crc(pat), 0xFF) + packets(0x100, byteArrayOf(0) + pmt + crc(pmt), 0xFF) +
                packets(0x101, pes, null)
        }

        /** [payload] in 188-byte packets of [pid]; the last one is filled with [fill] bytes, or else an adaptation field. */
        private fun packets(pid: Int, payload: ByteArray, fill: Int?): ByteArray {
            val out = ByteArrayOutputStream()
            payload.asList().chunked(184).forEachIndexed { i, chunk ->
                val gap = 184 - chunk.size
                out.write(byteArrayOf(0x47, ((if (i == 0) 0x40 else 0) or (pid shr 8)).toByte(), pid.toByte()))
                if (gap == 0 || fill != null) {
                    out.write(0x10 or (i and 15)); out.write(chunk.toByteArray()); out.write(ByteArray(gap) { fill!!.toByte() })
                } else {
                    out.write(0x30 or (i and 15)); out.write(gap - 1)
                    if (gap > 1) { out.write(0); out.write(ByteArray(gap - 2) { -1 }) }
                    out.write(chunk.toByteArray())
                }
            }
            return out.toByteArray()
        }

        /** The CRC-32 that ends a PSI section (MPEG-2: polynomial 0x04C11DB7, not reflected). */
        private fun crc(section: ByteArray): ByteArray {
            var c = -1
            section.forEach { b ->
                c = c xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { c = if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }
            }
            return byteArrayOf((c ushr 24).toByte(), (c ushr 16).toByte(), (c ushr 8).toByte(), c.toByte())
        }
    }
}
