package com.ralsavia.core.ingest

import java.time.Instant

/**
 * When stop is set, readProgramme has made it strictly later than start. Title is never empty.
 */
data class XmltvProgramme(
    /** The channel id as written in the feed. */
    val channelId: String,
    val start: Instant,
    val stop: Instant?,
    val title: String,
    val subTitle: String? = null,
    val description: String? = null,
    val categories: List<String> = emptyList(),
    val iconUrl: String? = null,
    /** Raw `episode-num` value, preferring the `onscreen` system. */
    val episode: String? = null,
)
