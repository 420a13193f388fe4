package com.ralsavia.feature.guide

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class DensitySpec(
    val rowHeight: Dp,
    val title: TextStyle,
    val sub: TextStyle,
    val channelNumber: TextStyle,
    val channelName: TextStyle,
    val cellPadding: Dp,
) {
    /**
     * A slot adds a fixed 6dp to the row height, so a 48dp row gives 54dp.
     */
    val rowSlot: Dp get() = rowHeight + 6.dp

    /** Rows lower than 48dp (Compact) have room for one line of text per cell. */
    val compressed: Boolean get() = rowHeight < 48.dp
}
