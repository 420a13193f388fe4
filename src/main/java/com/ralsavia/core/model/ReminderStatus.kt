package com.ralsavia.core.model

/** Lifecycle of a one-shot reminder. */
enum class ReminderStatus {
    /** Armed and waiting to fire. */
    Scheduled,

    /** The airing could no longer be found in fresh schedules. */
    NoLongerListed,
}
