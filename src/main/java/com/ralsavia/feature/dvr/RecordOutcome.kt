package com.ralsavia.feature.dvr

/**
 * The result of one recording attempt.
 */
sealed interface RecordOutcome {
    /** The recording finished; [bytes] were written. */
    data class Completed(val bytes: Long) : RecordOutcome

    /**
     * The recording failed. [bytes] is how much was written before the failure. [code] is one of
     * the [RecordError] values.
     */
    data class Failed(val code: String, val bytes: Long) : RecordOutcome
}
