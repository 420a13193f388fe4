/*
 * Holds one reminder as a Room row in the reminders table.
 */
package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * airingId is the primary key, so each airing has at most one stored reminder.
 */
@Entity(tableName = "reminders")
data class ReminderEntity(
    @PrimaryKey val airingId: String,
    val channelId: String,
    val channelName: String,
    val title: String,
    val startEpochSec: Long,
    val leadSec: Long,
    val autoSwitch: Boolean,
    val status: String,
)
