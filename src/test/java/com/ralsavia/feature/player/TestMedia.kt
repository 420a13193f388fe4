/*
 * Shared fixtures for the player tests: a loopback HTTP server, a wait loop that pumps the main
 * looper, a pass-through MPEG-1 decoder registered with Robolectric's codec shadows, and
 * generators for WAV and MP4 bytes. mp4() builds its file box by box using big-endian helpers. It
 * calls moov twice, first with zero offsets only to learn its size, because the chunk offsets
 * inside moov depend on how much comes before mdat.
 */
package com.ralsavia.feature.player

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Serves byte arrays by path on 127.0.0.1; any other path is a 404. */
class Loopback(private val files: Map<String, ByteArray>) : AutoCloseable {
    /**
     * Port 0 lets the OS pick a free port, which url() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // A length of -1 sends the 404 with no body.
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                // A write error, such as the player closing the connection early, is swallowed so
                // the exchange is still closed.
                runCatching { ex.responseBody.write(body) }
            }
            ex.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/**
 * Runs the main looper until [done] while the player's own thread works, moving Robolectric's
 * clock on so that the player's timed steps (retries, playback) happen.
 */
fun runUntil(done: () -> Boolean) {
    // A 20 s wall-clock limit; past it, check throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round moves Robolectric's clock 50 ms and runs what is due on the main looper; the
        // sleep gives the player's own thread real time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/** A pass-through decoder for MPEG-1 video under Robolectric's MediaCodec shadows. */
fun installVideoDecoder() {
    // Input and output buffers of 4,096 bytes each; the codec copies each input buffer to the
    // output.
    ShadowMediaCodec.addDecoder("test.mpeg.decoder", ShadowMediaCodec.CodecConfig(1 shl 12, 1 shl 12) { i, o -> o.put(i) })
    // Advertises video/mpeg with the YUV420 flexible color format so codec lookups for the MP4's
    // video find this decoder.
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.mpeg.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/mpeg") })
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build(),
        ).build(),
    )
}

/** 16-bit mono PCM of [seconds] at 8 kHz in a WAV file. */
fun wav(seconds: Int): ByteArray {
    // 8,000 samples a second at 2 bytes each is 16,000 bytes a second, so wav(60) has 960,000 data
    // bytes after a 44-byte header. The fmt fields are PCM format 1, 1 channel, 8,000 Hz, 16,000
    // bytes a second, 2-byte blocks and 16 bits; the order is little-endian, as WAV requires.
    val data = 16_000 * seconds
    return ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data).array()
}

/**
 * One second of MP4: 25 fps MPEG-1 video (one-byte frames), PCM audio in English and French and
 * an English tx3g subtitle.
 */
fun mp4(): ByteArray {
    // 25 one-byte frames is one second at 25 fps.
    val video = ByteArray(25) { 0 }
    // One second of 16-bit mono audio at 8 kHz; both audio tracks use these same bytes.
    val pcm = ByteArray(16_000)
    // A tx3g sample: a 2-byte text length of 2, then "Hi".
    val cue = "\u0000\u0002Hi".toByteArray()
    val tracks = listOf(video, pcm, pcm, cue)
    // The stco entries have a fixed width, so the zero offsets give the same moov size as the real
    // ones.
    val moovSize = moov(tracks, IntArray(4)).size
    val ftyp = box("ftyp", "isom".toByteArray(), int(0), "isom".toByteArray())
    // The first sample starts after ftyp, moov and mdat's own 8-byte header.
    var at = ftyp.size + moovSize + 8
    // Each track starts where the previous one ended: video at `at`, English audio 25 bytes later,
    // French 16,000 bytes after that, then the cue.
    val offsets = IntArray(4) { i -> at.also { at += tracks[i].size } }
    return ftyp + moov(tracks, offsets) + box("mdat", *tracks.toTypedArray())
}

/**
 * Movie header: timescale 1,000 with duration 1,000 makes one second; 0x00010000 is rate 1.0,
 * 0x0100 is volume 1.0, and 5 is the next free track id.
 */
private fun moov(data: List<ByteArray>, offsets: IntArray): ByteArray {
    val mvhd = full("mvhd", int(0, 0, 1000, 1000), int(0x00010000), short(0x0100, 0), ByteArray(8 + 36 + 24), int(5))
    // 25 one-byte samples in a 25-unit timescale last one second; the entry gives a 64x48 picture
    // at 0x480000 (72 dpi) with depth 0x18, and the track header's height comes from width * 3 / 4
    // = 48.
    val video = trak(1, "vide", "und", 25, 25, 1, offsets[0], short(0, 0, 0, 1) + ByteArray(16) + short(64, 48) + int(0x480000, 0x480000, 0) + short(1) + ByteArray(32) + short(0x18, -1), "m1v ", width = 64)
    // Sound entry with 1 channel, 16-bit samples and 8000 Hz in 16.16 form; "sowt" marks
    // little-endian PCM, and 8,000 two-byte samples at timescale 8,000 make one second.
    val audio = { id: Int, lang: String, at: Int ->
        trak(id, "soun", lang, 8000, 8000, 2, at, ByteArray(6) + short(1, 0, 0) + int(0) + short(1, 16, 0, 0) + int(8000 shl 16), "sowt")
    }
    // Size 0 in stsz means the sample size comes from the per-sample table, here the cue's length;
    // one sample of 1,000 units in a 1,000 timescale makes one second.
    val text = trak(4, "text", "eng", 1000, 1, 0, offsets[3], ByteArray(6) + short(1), "tx3g", sizes = intArrayOf(data[3].size), delta = 1000)
    return box("moov", mvhd, video, audio(2, "eng", offsets[1]), audio(3, "fra", offsets[2]), text)
}

/** One track in one chunk: [count] samples of [size] bytes (or [sizes]), each [delta] long. */
private fun trak(
    id: Int, handler: String, lang: String, timescale: Int, count: Int, size: Int, offset: Int,
    entry: ByteArray, format: String, width: Int = 0, sizes: IntArray? = null, delta: Int = 1,
): ByteArray {
    // Packs the language code as three 5-bit letters, each its code minus 0x60: "eng" gives 5, 14,
    // 7 and then ((5 << 5 | 14) << 5) | 7 = 5575.
    val l = lang.fold(0) { a, c -> (a shl 5) or (c.code - 0x60) }
    // The whole track is a single chunk: one stts run of count samples each delta long, one stsc
    // entry putting all the samples in chunk 1, and one stco offset for that chunk.
    val stbl = box(
        "stbl",
        full("stsd", int(1), box(format, entry)),
        full("stts", int(1, count, delta)),
        full("stsc", int(1, 1, count, 1)),
        full("stsz", int(size, count), *(sizes?.let { arrayOf(int(*it)) } ?: emptyArray())),
        full("stco", int(1, offset)),
    )
    // Flags 7 mark the track as enabled, in the movie and in the preview; width and height are
    // written as 16.16 fixed point.
    return box(
        "trak",
        full("tkhd", int(0, 0, id, 0, 1000, 0, 0), short(0, 0, 0x0100, 0), ByteArray(36), int(width shl 16, (width * 3 / 4) shl 16), flags = 7),
        box(
            "mdia",
            full("mdhd", int(0, 0, timescale, count * delta), short(l, 0)),
            full("hdlr", int(0), handler.toByteArray(), ByteArray(13)),
            box("minf", stbl),
        ),
    )
}

/**
 * A box's size counts its own 8-byte header plus every part.
 */
private fun box(type: String, vararg parts: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    parts.forEach { out.write(it) }
    return int(8 + out.size()) + type.toByteArray() + out.toByteArray()
}

/**
 * A full box starts with a 4-byte version-and-flags word; version 0 puts the flags in the low
 * bits.
 */
private fun full(type: String, vararg parts: ByteArray, flags: Int = 0) = box(type, int(flags), *parts)

/**
 * ByteBuffer writes big-endian by default, the byte order of MP4 boxes.
 */
private fun int(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

private fun short(vararg v: Int) = ByteBuffer.allocate(2 * v.size).apply { v.forEach { putShort(it.toShort()) } }.array()
