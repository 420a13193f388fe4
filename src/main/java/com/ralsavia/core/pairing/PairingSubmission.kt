package com.ralsavia.core.pairing

/**
 * Optional rulesJson field: raw rules JSON text, or null when none was given.
 */
data class PairingSubmission(
    val source: PairingSource,
    val epgUrl: String?,
    val rulesJson: String? = null,
)
