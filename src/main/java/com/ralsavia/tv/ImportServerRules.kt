package com.ralsavia.tv

/**
 * Returns normally whether or not the import succeeds; the result is discarded.
 */
internal suspend fun importServerRules(app: AppState, rules: String) {
    // Import failures are swallowed
    runCatching { app.graph.rulesRepository.importRules(rules, null) }
}
