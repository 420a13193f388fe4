package com.ralsavia.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner shapes. */
object LotShape {
    /**
     * 50 percent of the shorter side gives fully round ends at any height.
     */
    val Pill = RoundedCornerShape(percent = 50)
    val Card = RoundedCornerShape(12.dp)
    val Cell = RoundedCornerShape(8.dp)
    val Panel = RoundedCornerShape(20.dp)
}
