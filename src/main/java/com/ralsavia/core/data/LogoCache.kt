package com.ralsavia.core.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import com.ralsavia.core.model.CachedLogo
import com.ralsavia.core.model.LogoCachePolicy
import com.ralsavia.core.model.LogoContrast
import com.ralsavia.core.model.LogoSize
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-disk cache for channel logos.
 *
 * Logos are fetched once and reused from disk. Writes are atomic (temp file →
 * rename), so a half-written file is never served.
 *
 * Every network call has a hard timeout; `Content-Length` is checked pre-read
 * to drop oversized images with zero bytes pulled; decodes are bounded (never
 * > 256px, `inJustDecodeBounds` first); and failed fetches or decodes give a
 * `null` result.
 */
class LogoCache(
    context: Context,
    private val maxEntries: Int = 600,
    private val maxBytes: Long = 24L * 1024 * 1024,
    private val allowInvert: Boolean = false,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val dir = File(context.cacheDir, "logos").apply { mkdirs() }
    private val memory = LruCache<String, LogoImage>(64)
    private val lock = Any()

    /**
     * Returns a ready-to-display [LogoImage] (bitmap + mask analysis), or null
     * if it cannot be fetched/decoded.
     */
    suspend fun load(url: String): LogoImage? = withContext(Dispatchers.IO) {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return@withContext null
        val key = LogoCachePolicy.cacheKey(trimmed, LogoSize(0, 0))
        val bytes = when {
            trimmed.startsWith("data:", ignoreCase = true) -> decodeDataUri(trimmed)
            else -> {
                // A memory hit is reused only while its disk copy is still within its TTL. Once
                // that copy is stale or gone, the logo is fetched and decoded again.
                memory.get(key)?.takeIf { !isStale(key) }?.let { return@withContext it }
                bytesFor(key, trimmed)
            }
        } ?: return@withContext null
        decode(bytes)?.also {
            // Data URIs are decoded on every call and never memoised.
            if (!trimmed.startsWith("data:", ignoreCase = true)) memory.put(key, it)
        }
    }

    /** Drops every cached logo (disk and memory). */
    fun clear() {
        memory.evictAll()
        synchronized(lock) { dir.listFiles()?.forEach { it.delete() } }
    }

    /**
     * Returns bytes for [key], downloading and caching if absent or stale.
     * If the download fails, a stale cached copy is served instead. The
     * download runs outside the cache lock.
     */
    private fun bytesFor(key: String, url: String): ByteArray? {
        val existing = synchronized(lock) { find(key) }
        val now = clock()
        fun fresh(file: File) = !LogoCachePolicy.needsRefresh(fetchedAt(file), now)
        if (existing != null && fresh(existing)) {
            // Eviction orders by mtime, so touching the file on a hit keeps recently shown logos
            // from being dropped.
            synchronized(lock) { existing.setLastModified(now) }
            return runCatching { existing.readBytes() }.getOrNull()
        }
        // If the download fails, a stale copy is still better than nothing. With no copy at all
        // the result is null.
        val downloaded = download(url) ?: return existing?.let {
            runCatching { it.readBytes() }.getOrNull()
        }
        synchronized(lock) {
            existing?.delete()
            // The fetch time is embedded in the name, so touching mtime for LRU order (as on a
            // fresh hit) never changes the age that fetchedAt reports.
            val file = File(dir, "$key.$now.img")
            // The temp name lacks the ".img" suffix, so find and evict never see a half-written
            // file.
            val tmp = File(dir, "$key.tmp")
            try {
                tmp.writeBytes(downloaded)
                if (tmp.renameTo(file)) file.setLastModified(now) else tmp.delete()
            } catch (_: Exception) {
                tmp.delete()
            }
            evict()
        }
        return downloaded
    }

    /** True when the cached file exists but is past its TTL (or missing). */
    private fun isStale(key: String): Boolean = synchronized(lock) {
        val file = find(key) ?: return@synchronized true
        LogoCachePolicy.needsRefresh(fetchedAt(file), clock())
    }

    /** Newest cached file for [key] (files are named `<key>.<fetchedAtMs>.img`). */
    private fun find(key: String): File? =
        dir.listFiles { f -> f.name.startsWith("$key.") && f.name.endsWith(".img") }
            ?.maxByOrNull { it.lastModified() }

    /** The cached file's fetch timestamp (falls back to mtime for names without one). */
    private fun fetchedAt(file: File): Long =
        file.name.removeSuffix(".img").substringAfterLast('.').toLongOrNull() ?: file.lastModified()

    /** LRU eviction: size ceiling first, then an entry-count backstop. */
    private fun evict() {
        val files = dir.listFiles { f -> f.name.endsWith(".img") } ?: return
        val entries = files.map {
            CachedLogo(it.name, it.length(), it.lastModified(), fetchedAt(it))
        }
        val toRemove = LogoCachePolicy.evictionOrder(entries, maxBytes).toMutableSet()
        // Entry-count backstop over whatever survived the byte ceiling.
        val remaining = entries.filter { it.key !in toRemove }.sortedBy { it.lastUsedMs }
        // For example, 610 survivors with maxEntries 600 drop the 10 least recently used.
        if (remaining.size > maxEntries) toRemove += remaining.take(remaining.size - maxEntries).map { it.key }
        // Entry keys are file names inside dir.
        toRemove.forEach { File(dir, it).delete() }
    }

    /** Capped GET following at most [MAX_REDIRECTS] manually-validated hops. */
    private fun download(url: String): ByteArray? {
        var current = url
        // One initial request plus MAX_REDIRECTS hops gives 4 requests at most. A redirect on the
        // last request falls through to null.
        repeat(MAX_REDIRECTS + 1) {
            if (!current.startsWith("http://", true) && !current.startsWith("https://", true)) return null
            val conn = runCatching { URL(current).openConnection() as HttpURLConnection }.getOrElse { return null }
            return try {
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                // Redirects are followed by hand so each Location is re-checked against the
                // http/https scheme rule.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Accept", "image/*")
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android TV)")
                when (conn.responseCode) {
                    in 300..399 -> {
                        val location = conn.getHeaderField("Location") ?: return null
                        // Relative Location values are resolved against the URL that issued them.
                        current = URL(URL(current), location).toString() // resolve relative hops
                        return@repeat // continue loop manually (http/https re-validated)
                    }
                    HttpURLConnection.HTTP_OK -> {
                        val declared = conn.contentLength
                        // contentLength is -1 when the header is absent, so this passes and the
                        // streaming cap below applies instead.
                        if (declared > MAX_BYTES) return null // drop before pulling a byte
                        conn.inputStream.use { input ->
                            val out = ByteArrayOutputStream()
                            val buf = ByteArray(8 * 1024)
                            var total = 0
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                total += n
                                // A body that exceeds the cap while streaming is rejected
                                // outright, never truncated.
                                if (total > MAX_BYTES) return null // body larger than declared
                                out.write(buf, 0, n)
                            }
                            // An empty body counts as a failed fetch.
                            out.toByteArray().takeIf { it.isNotEmpty() }
                        }
                    }
                    else -> null
                }
            } catch (_: Exception) {
                null
            } finally {
                conn.disconnect()
            }
        }
        return null
    }

    private fun decodeDataUri(uri: String): ByteArray? {
        val comma = uri.indexOf(',')
        // The coercion keeps substring valid when there is no comma. The comma check below then
        // rejects the URI.
        val header = uri.substring(0, comma.coerceAtLeast(0))
        return if (comma >= 0 && header.contains(";base64", ignoreCase = true)) {
            try {
                Base64.decode(uri.substring(comma + 1), Base64.DEFAULT)
            } catch (_: IllegalArgumentException) {
                null
            }
        } else null
    }

    /** Bounds-first decode: never materializes more than [MAX_DECODE_PX]. */
    private fun decode(bytes: ByteArray): LogoImage? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // On unreadable bytes the bounds pass leaves the dimensions non-positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves only while the next halving stays at or above MAX_DECODE_PX. For example, 1000px
        // gives sample 2 (500px decoded), because 1000/4 = 250 would fall below 256.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_DECODE_PX) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        // inSampleSize is power-of-two; clamp exactly to the 256px contract.
        val long = max(bitmap.width, bitmap.height)
        // The power-of-two sample can overshoot, so a 500px decode is scaled down here to exactly
        // 256 on its long side.
        if (long > MAX_DECODE_PX) {
            val scale = MAX_DECODE_PX.toFloat() / long
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                max(1, (bitmap.width * scale).toInt()),
                max(1, (bitmap.height * scale).toInt()),
                true,
            )
            // createScaledBitmap can return the same instance, and recycling that instance would
            // break the result.
            if (scaled !== bitmap) bitmap.recycle()
            bitmap = scaled
        }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val analysis = LogoContrast.analyze(pixels, bitmap.width, bitmap.height, allowInvert)
        // Near-empty art yields null, so it is never placed in the memory cache.
        if (analysis.mostlyEmpty) return null
        // Crop to content so the art fills the frame, not transparent margin.
        analysis.bounds?.let { b ->
            bitmap = if (b.width < bitmap.width || b.height < bitmap.height) {
                Bitmap.createBitmap(bitmap, b.left, b.top, b.width, b.height)
                    .also { if (it !== bitmap) bitmap.recycle() }
            } else bitmap
        }
        return LogoImage(bitmap, analysis)
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 8_000
        const val MAX_BYTES = 512 * 1024
        const val MAX_DECODE_PX = 256
        private const val MAX_REDIRECTS = 3
    }
}
