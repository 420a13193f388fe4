package com.ralsavia.core.data

import com.ralsavia.core.ingest.ChangeReport

/** Result of finishing a wizard session. */
data class WizardFinishResult(
    val rulesAdded: Int,
    val overridesSet: Int,
    val report: ChangeReport,
    val sync: SyncSummary?,
)
