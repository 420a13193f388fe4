package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/**
 * One run of the wizard as an immutable value: the [proposals], the current step, a [Decision]
 * per proposal and the states before each action, for [undo]. Every step is shown in
 * [WizardStep] order; after the last one the session is [finished].
 *
 * Proposals that share an [Proposal.exclusiveKey] are alternatives: accepting one rejects the
 * others. Rows that are not [Proposal.actionable] take no answer.
 */
data class WizardSession(
    val proposals: List<Proposal>,
    val stepIndex: Int = 0,
    private val decisions: Map<String, Decision> = emptyMap(),
    private val previous: WizardSession? = null,
) {
    val stepCount: Int get() = WizardStep.entries.size
    val finished: Boolean get() = stepIndex >= stepCount
    val step: WizardStep get() = WizardStep.entries[stepIndex.coerceAtMost(stepCount - 1)]
    val canGoBack: Boolean get() = stepIndex > 0
    val canUndo: Boolean get() = previous != null

    fun proposalsFor(step: WizardStep): List<Proposal> = proposals.filter { it.step == step }

    fun decisionOf(p: Proposal): Decision = decisions[p.id] ?: Decision.Pending

    fun pendingInStep(): Int =
        proposalsFor(step).count { it.actionable && decisionOf(it) == Decision.Pending }

    fun answer(rowId: String, accepted: Boolean): WizardSession {
        val p = proposals.firstOrNull { it.id == rowId && it.actionable } ?: return this
        val next = decisions.toMutableMap()
        if (accepted && p.exclusiveKey != null) {
            proposals.filter { it.exclusiveKey == p.exclusiveKey && it.id != p.id }
                .forEach { next[it.id] = Decision.Rejected }
        }
        next[p.id] = if (accepted) Decision.Accepted else Decision.Rejected
        return copy(decisions = next, previous = this)
    }

    /** Leaves the step; unanswered rows stay pending and are not applied. */
    fun skip(): WizardSession = if (finished) this else copy(stepIndex = stepIndex + 1, previous = this)

    fun back(): WizardSession = if (!canGoBack) this else copy(stepIndex = stepIndex - 1, previous = this)

    fun undo(): WizardSession = previous ?: this

    fun acceptedProposals(): List<Proposal> = proposals.filter { decisionOf(it) == Decision.Accepted }

    fun acceptedRules(): List<WizardRule> = acceptedProposals().flatMap { it.rules }

    fun acceptedOverrides(): Map<ChannelId, String> =
        acceptedProposals().fold(emptyMap()) { acc, p -> acc + p.overrides }
}
