/*
 * Completes setup by delegating to finishWizard with the same app state.
 */
package com.ralsavia.tv

internal suspend fun finishSetup(app: AppState) {
    finishWizard(app)
}
