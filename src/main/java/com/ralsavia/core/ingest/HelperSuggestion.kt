package com.ralsavia.core.ingest

/** One suggestion from a helper, with the helper's confidence in it. */
data class HelperSuggestion(val id: String, val confidence: Double) {
    /**
     * Bounds are inclusive, so exactly 0.8 is High and exactly 0.5 is Medium.
     */
    val level: Confidence
        get() = when {
            confidence >= 0.8 -> Confidence.High
            confidence >= 0.5 -> Confidence.Medium
            else -> Confidence.Low
        }

    /**
     * toInt truncates, so 0.799 shows as 79%.
     */
    val label: String
        get() = "Suggested (${level.name.lowercase()} confidence, ${(confidence * 100).toInt()}%)"
}
