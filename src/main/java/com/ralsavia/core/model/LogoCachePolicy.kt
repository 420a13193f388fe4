package com.ralsavia.core.model

import kotlin.math.roundToInt

/**
 * Pure policy for the channel-logo byte cache. No IO here -- it decides names,
 * sizes and eviction.
 */
object LogoCachePolicy {

    /** Channel-column logo slot in dp, converted with the live density. */
    const val SLOT_WIDTH_DP = 46
    const val SLOT_HEIGHT_DP = 30

    /** Age after which a cached logo is due a re-check: one week. */
    const val REFRESH_AFTER_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * A filesystem-safe key for the bytes of [url] at [size]: same URL at two
     * different sizes gives two entries.
     */
    fun cacheKey(url: String, size: LogoSize): String {
        // FNV-1a 64-bit over the trimmed URL
        var h = -3750763034362895579L
        // The URL is trimmed, so URLs that differ only in surrounding whitespace share a cache
        // entry.
        for (b in url.trim().toByteArray(Charsets.UTF_8)) {
            // Long overflow wraps modulo 2^64, which is the arithmetic FNV needs, so no masking is
            // done.
            h = (h xor (b.toLong() and 0xFF)) * 1099511628211L
        }
        // A negative hash prints as its two's-complement hex, so the prefix is always 16 digits.
        return "%016x_%dx%d".format(h, size.width, size.height)
    }

    /**
     * The decoder target for a source bitmap, in pixels, derived from the
     * channel-column slot at the given display [density]. Downscales to fit,
     * never upscales past the source.
     */
    fun targetSize(srcWidth: Int, srcHeight: Int, density: Float): LogoSize {
        require(srcWidth > 0 && srcHeight > 0 && density > 0f) { "bad size" }
        val slotW = SLOT_WIDTH_DP.toDouble() * density
        val slotH = SLOT_HEIGHT_DP.toDouble() * density
        // Scale is capped at 1. For example, a 400x100 source at density 2 (slot 92x60) gives
        // min(0.23, 0.6), so 92x23.
        val scale = minOf(1.0, minOf(slotW / srcWidth, slotH / srcHeight))
        return LogoSize(
            (srcWidth * scale).roundToInt().coerceAtLeast(1),
            (srcHeight * scale).roundToInt().coerceAtLeast(1),
        )
    }

    /**
     * The keys to drop, oldest-used first, so the tracked total fits [maxBytes].
     * Eviction stops the moment the total is back within the cap. Empty when
     * already within budget.
     */
    fun evictionOrder(entries: List<CachedLogo>, maxBytes: Long): List<String> {
        var total = entries.sumOf { it.bytes }
        val out = mutableListOf<String>()
        for (e in entries.sortedBy { it.lastUsedMs }) {
            // The total is checked before each drop, so a total equal to maxBytes evicts nothing.
            if (total <= maxBytes) break
            out += e.key
            total -= e.bytes
        }
        return out
    }

    /** True when a cached logo is at least [REFRESH_AFTER_MS] old. */
    fun needsRefresh(fetchedAtMs: Long, nowMs: Long): Boolean =
        nowMs - fetchedAtMs >= REFRESH_AFTER_MS
}
