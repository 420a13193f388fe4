/*
 * Holds one playlist entry; only name and url must be given, and every other field defaults to
 * null or empty.
 */
package com.ralsavia.core.ingest

data class PlaylistEntry(
    val name: String,
    val url: String,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val logo: String? = null,
    val groups: List<String> = emptyList(),
    val channelNumber: String? = null,
    val catchup: M3uCatchup? = null,
    val attributes: Map<String, String> = emptyMap(),
)
