package com.ralsavia.core.ingest

/** Kind of evidence behind a fuzzy match suggestion. */
enum class MatchEvidence {
    /**
     * Name matches the XMLTV channel's name; still only a suggestion, not exact.
     */
    SameName,
    SimilarName,
}
