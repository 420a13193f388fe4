package com.ralsavia.core.ingest

/** What a helper can offer for a URL. */
sealed interface HelperResult {

    /** The suggestions a helper returned. */
    data class Suggested(val suggestions: List<HelperSuggestion>) : HelperResult

    /** The helper offered nothing; [reason] says why. */
    data class Unavailable(val reason: String) : HelperResult
}
