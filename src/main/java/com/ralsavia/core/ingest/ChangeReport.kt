package com.ralsavia.core.ingest

/**
 * What one apply step changed per channel, found by diffing the rule results before and after it
 * and grouped by wizard step.
 */
data class ChangeReport(
    /**
     * Per-step item lists, indexed by the step. Steps with no items are absent; items
     * not attributable to any wizard rule are under a `null` step.
     */
    val byStep: Map<WizardStep?, StepChanges>,
) {
    /** Every item change across all steps. */
    val total: Int get() = byStep.values.sumOf { it.count }

    companion object {
        /**
         * Builds the report from the full result before the apply step, and the one after it.
         *
         * Steps are attributed by looking up which [WizardRule] matches each affected change or hide:
         * [RuleChange.rule] compares by value (data-class equality). Channels hidden by a
         * [Rule.ContentFilter] (whose [RuleResult.hidden] reason is prefixed with the filter's
         * reason and a colon) are attributed to the step of the matching filter rule.
         */
        fun build(
            before: RuleResult,
            after: RuleResult,
            wizardRules: List<WizardRule>,
        ): ChangeReport {
            // Pairs each item with its step so grouping is done once, after all three passes.
            data class Entry(
                val step: WizardStep?,
                val item: ReportEntry,
            )

            val entries = buildList {
                // New renames or group changes that this apply step introduced.
                val beforeChanges = before.changes.toSet()
                for (change in after.changes) {
                    if (change !in beforeChanges) {
                        // Anything other than Rename or CleanNames is reported as a group change.
                        val isRename = change.rule is Rule.Rename || change.rule is Rule.CleanNames
                        val kind = if (isRename) ChangeKind.Renamed else ChangeKind.GroupsChanged
                        val detail = if (kind == ChangeKind.Renamed) {
                            "Renamed from '${change.before}' to '${change.after}'"
                        } else {
                            "Groups changed from '${change.before}' to '${change.after}'"
                        }
                        // When no wizard rule equals the change's rule, the item lands under the
                        // `null` step.
                        add(
                            Entry(
                                step = stepOf(wizardRules, change.rule),
                                item = ReportEntry(
                                    channelId = change.channelId,
                                    kind = kind,
                                    before = change.before,
                                    after = change.after,
                                    explanation = detail,
                                ),
                            ),
                        )
                    }
                }

                // Newly hidden channels from this apply step.
                for ((id, reason) in after.hidden) {
                    // `hidden` is keyed by channel id, so a channel that was already hidden and is
                    // still hidden for a different reason is not reported.
                    if (id !in before.hidden) {
                        add(
                            Entry(
                                step = hideStep(wizardRules, reason),
                                item = ReportEntry(
                                    channelId = id,
                                    kind = ChangeKind.Hidden,
                                    before = "visible",
                                    after = "hidden",
                                    explanation = reason,
                                ),
                            ),
                        )
                    }
                }

                // Channels that were hidden before but are visible after.
                for ((id, reason) in before.hidden) {
                    // The step comes from the old reason, since that is the only reason a restored
                    // channel still has.
                    if (id !in after.hidden) {
                        add(
                            Entry(
                                step = hideStep(wizardRules, reason),
                                item = ReportEntry(
                                    channelId = id,
                                    kind = ChangeKind.Restored,
                                    before = "hidden",
                                    after = "visible",
                                    explanation = "No longer hidden (was: $reason)",
                                ),
                            ),
                        )
                    }
                }
            }

            // `groupBy` only creates keys that have entries, which is why empty steps are absent.
            // Within a step, items keep the pass order: changes, then hides, then restores.
            val byStep = entries
                .groupBy { it.step }
                .mapValues { (_, items) ->
                    StepChanges(count = items.size, entries = items.map { it.item })
                }

            return ChangeReport(byStep)
        }

        /** Finds the wizard step whose [WizardRule.rule] equals [rule] by value. */
        private fun stepOf(wizardRules: List<WizardRule>, rule: Rule): WizardStep? =
            wizardRules.find { it.rule == rule }?.step

        /**
         * Finds the step whose rule produced the hide reason string.
         *
         * A [Rule.Hide] matches when its [Rule.Hide.reason] equals the reason. A [Rule.ContentFilter]
         * matches when the reason starts with the filter's own reason followed by a colon.
         */
        private fun hideStep(wizardRules: List<WizardRule>, reason: String): WizardStep? =
            wizardRules.find { wizardRule ->
                val r = wizardRule.rule
                // Only Hide and ContentFilter can explain a hide. `find` takes the first match, so
                // if two steps share a reason the earlier rule wins, and an unmatched reason falls
                // under the `null` step.
                when (r) {
                    is Rule.Hide -> r.reason == reason
                    is Rule.ContentFilter -> reason.startsWith("${r.reason}:")
                    else -> false
                }
            }?.step
    }
}
