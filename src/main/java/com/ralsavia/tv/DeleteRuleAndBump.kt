/*
 * Removes one rule from the database by id, then increments version and refreshes the EPG, in that
 * order.
 */
package com.ralsavia.tv

import androidx.compose.runtime.MutableState

import com.ralsavia.core.data.RuleEntity

internal suspend fun deleteRuleAndBump(
    app: AppState,
    entity: RuleEntity,
    version: MutableState<Int>,
) {
    val dao = app.graph.database.viewer()
    dao.deleteRule(entity.id)
    version.value++
    app.updateEpg(null)
}
