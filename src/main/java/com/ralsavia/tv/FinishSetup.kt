package com.ralsavia.tv

/**
 * Suspends until finishWizard completes and adds no steps of its own.
 */
private suspend fun finishSetup(app: AppState) {
    finishWizard(app)
}
