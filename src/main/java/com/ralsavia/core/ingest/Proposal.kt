package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/**
 * A suggestion for one wizard step.
 *
 * [rules] are the edits that applying it makes; [overrides] are the values it would set per channel.
 */
data class Proposal(
    val id: String,
    val step: WizardStep,
    val title: String,
    val detail: String,
    val rules: List<WizardRule> = emptyList(),
    val overrides: Map<ChannelId, String> = emptyMap(),
    val evidence: EvidenceKind? = null,
    val evidenceText: String? = null,
    val confidence: Double? = null,
    val exclusiveKey: String? = null,
    val actionable: Boolean = true,
)
