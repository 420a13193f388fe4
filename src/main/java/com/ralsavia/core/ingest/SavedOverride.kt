package com.ralsavia.core.ingest

/** A channel paired with an EPG channel id and the previous value, if any. */
data class SavedOverride(val channelId: String, val epgChannelId: String, val previous: String?)
