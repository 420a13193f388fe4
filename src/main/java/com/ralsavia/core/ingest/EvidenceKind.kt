package com.ralsavia.core.ingest

/** Why a link was proposed. */
enum class EvidenceKind {
    SharedId,
    NormalisedName,
    SimilarName,
    Suggested,
}
