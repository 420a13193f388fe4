package com.ralsavia.core.model

/**
 * A provider stream's catchup attributes, reduced to the number of days catch-up is
 * available.
 */
public data class CatchupCapability(
    val windowDays: Int,
) {
    /**
     * Zero or negative windows throw, so channels without catch-up use a null capability.
     */
    init {
        require(windowDays > 0) { "Catch-up window must be positive" }
    }
}
