package com.ralsavia.core.data

/**
 * Times are Unix epoch seconds; leadSec is also in seconds.
 */
data class ReminderEntity(
    val airingId: String,
    val channelId: String,
    val channelName: String,
    val title: String,
    val startEpochSec: Long,
    val leadSec: Long,
    val autoSwitch: Boolean,
    val status: String,
)
