package com.ralsavia.core.ingest

/** Drop everything produced by [step]. */
fun undo(rules: List<WizardRule>, step: WizardStep): List<WizardRule> = rules.filterNot { it.step == step }

/**
 * Drops the step tags, keeping rules in their original order.
 */
fun List<WizardRule>.toRules(): List<Rule> = map { it.rule }
