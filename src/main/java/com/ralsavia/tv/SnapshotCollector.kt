/*
 * Collects a flow of guide snapshots by handing each emitted snapshot, unchanged, to
 * app.onSnapshot.
 */
package com.ralsavia.tv

import com.ralsavia.core.data.GuideSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(private val app: AppState) : FlowCollector<GuideSnapshot> {
    override suspend fun emit(value: GuideSnapshot) {
        app.onSnapshot(value)
    }
}
