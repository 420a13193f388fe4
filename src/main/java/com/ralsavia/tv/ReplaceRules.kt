package com.ralsavia.tv

import androidx.compose.runtime.MutableState

import com.ralsavia.core.data.RuleEntity

/**
 * Replaces the stored rules with [list], re-inserted with positions numbered
 * by list order, then bumps [version] and refreshes the EPG.
 */
internal suspend fun replaceRules(
    app: AppState,
    list: List<RuleEntity>,
    version: MutableState<Int>,
) {
    val dao = app.graph.database.viewer()
    // Only rules in list are deleted; other stored rules stay.
    list.forEach { dao.deleteRule(it.id) }
    // Ids are kept (the last wizard's undo names its rules by id); positions become 0, 1, 2… in
    // list order.
    val renumbered = list.mapIndexed { index, rule -> rule.copy(position = index) }
    renumbered.forEach { rule -> dao.addRule(rule) }
    version.value++
    app.updateEpg(null)
}
