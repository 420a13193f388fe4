/*
 * Renders a byte count as a short size string in 1024-based units, using whole KB and MB and
 * one-decimal GB.
 */
package com.ralsavia.core.model

import java.util.Locale

/** Shared DVR byte formatter. */
object DvrFormat {
    fun bytes(n: Long): String {
        // Negative counts clamp to zero, so -5 prints as "0 B".
        val v = n.coerceAtLeast(0)
        return when {
            v < 1024 -> "$v B"
            // Integer division truncates, so 1536 bytes shows as "1 KB".
            v < 1024 * 1024 -> "${v / 1024} KB"
            v < 1024L * 1024 * 1024 -> "${v / (1024 * 1024)} MB"
            else -> "%.1f GB".format(Locale.US, v / (1024.0 * 1024 * 1024))
        }
    }
}
