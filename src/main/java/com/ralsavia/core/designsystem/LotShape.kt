package com.ralsavia.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner shapes. */
object LotShape {
    /**
     * 50 percent of the shorter side gives fully round ends at any height.
     */
    val pill = RoundedCornerShape(percent = 50)
    val card = RoundedCornerShape(12.dp)
    val cell = RoundedCornerShape(8.dp)
    val panel = RoundedCornerShape(20.dp)

    // The names some screens use in PascalCase.
    @get:JvmName("getCardAlias") val Card = card
    @get:JvmName("getPillAlias") val Pill = pill
}
