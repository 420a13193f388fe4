/*
 * Pairs a Channel with a GuideCell, holding both as read-only values.
 */
package com.ralsavia.feature.guide

import com.ralsavia.core.model.Channel

internal class FocusedCell(
    val channel: Channel,
    val cell: GuideCell,
)
