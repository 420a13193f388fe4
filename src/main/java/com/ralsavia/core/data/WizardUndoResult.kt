package com.ralsavia.core.data

/** Result of undoing a wizard session. */
data class WizardUndoResult(val rulesRemoved: Int, val overridesReverted: Int, val sync: SyncSummary?)
