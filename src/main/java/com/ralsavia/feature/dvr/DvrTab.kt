package com.ralsavia.feature.dvr

/** The DVR hub's tabs. */
enum class DvrTab(val label: String) {
    Recordings("Recordings"),
    Scheduled("Scheduled"),
    /**
     * Its label spells out more than the entry name does.
     */
    Series("Series recordings"),
    Deleted("Deleted")
}
