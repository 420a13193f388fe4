package com.ralsavia.tv

/**
 * Applies the wizard's accepted proposals through the data layer's WizardController (new rules
 * and guide overrides are saved, then one sync runs), says what was saved and goes back to the
 * screen the wizard was opened from.
 */
internal suspend fun finishWizard(app: AppState) {
    val result = app.graph.wizardController.finish()
    app.say("Saved ${result.rulesAdded} rule(s) and ${result.overridesSet} guide match(es)")
    app.back()
}
