package com.ralsavia.core.ingest

/**
 * Selezione EPG salvata.
 *
 * - [ruleIds]: id delle regole wizard.
 * - [overrides]: override per-canale.
 */
data class WizardSaved(
    val ruleIds: List<Long>,
    val overrides: List<SavedOverride>,
) {
    /**
     * A blob like "{}" decodes to a non-null value for which this is true.
     */
    val isEmpty: Boolean get() = ruleIds.isEmpty() && overrides.isEmpty()
}
