package com.ralsavia.core.ingest

/**
 * The kind of per-item change an apply made, shown for the item in the report.
 */
enum class ChangeKind {
    /** The channel's name changed (a rename step, or clean names). */
    Renamed,

    /** At least one of the channel's group memberships changed. */
    GroupsChanged,

    /** A rule hid the channel. */
    Hidden,

    /** A channel that was hidden before is visible again. */
    Restored,
}
