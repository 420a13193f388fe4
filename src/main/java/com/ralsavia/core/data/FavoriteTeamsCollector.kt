/*
 * Forwards each emitted list of favorite-team rows downstream as just their names, keeping row
 * order.
 */
package com.ralsavia.core.data

import kotlinx.coroutines.flow.FlowCollector

class FavoriteTeamsCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<FavoriteTeamEntity>> {
    override suspend fun emit(value: List<FavoriteTeamEntity>) {
        downstream.emit(value.map { it.name })
    }
}
