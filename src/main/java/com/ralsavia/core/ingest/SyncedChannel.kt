package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel

/**
 * A channel resolved from a provider, paired with its provider name and
 * stream URL.
 */
data class SyncedChannel(
    val channel: Channel,
    val providerName: String,
    val streamUrl: String,
    /** Why the channel is hidden; null when it is not. */
    val hiddenReason: String?,
    /** Catch-up settings from an M3U playlist; null when there are none. */
    val m3uCatchup: M3uCatchup? = null,
)
