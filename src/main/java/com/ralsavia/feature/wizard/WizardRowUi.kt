package com.ralsavia.feature.wizard

import com.ralsavia.core.ingest.Decision

/**
 * UI-ready view of one proposal row, computed without Android from a
 * [com.ralsavia.core.ingest.WizardSession].
 */
data class WizardRowUi(
    val id: String,
    val title: String,
    val detail: String,
    val evidenceLabel: String?,
    val evidenceText: String?,
    /** True when the system suggested this match. */
    val suggested: Boolean,
    val decision: Decision,
    val actionable: Boolean,
)
