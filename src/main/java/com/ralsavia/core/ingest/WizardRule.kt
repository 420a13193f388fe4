package com.ralsavia.core.ingest

/**
 * One planned overlay rule belonging to a wizard step.
 */
data class WizardRule(val step: WizardStep, val rule: Rule)
