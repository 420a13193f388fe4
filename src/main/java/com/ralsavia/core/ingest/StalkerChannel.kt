package com.ralsavia.core.ingest

/**
 * A channel of a Stalker portal (`itv/get_all_channels`). [cmd] is what `create_link` turns into
 * a play link; [archiveHours] is the portal's `tv_archive_duration`.
 */
data class StalkerChannel(
    val id: String,
    val name: String,
    val number: String?,
    val cmd: String,
    val logo: String?,
    val genreId: String?,
    val xmltvId: String?,
    val archive: Boolean,
    val archiveHours: Int,
)
