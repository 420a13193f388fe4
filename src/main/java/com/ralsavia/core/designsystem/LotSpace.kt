package com.ralsavia.core.designsystem

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale (dp). */
object LotSpace {
    /**
     * Every step is a multiple of 4dp.
     */
    val xs: Dp = 4.dp
    val s: Dp = 8.dp
    val m: Dp = 12.dp
    val l: Dp = 16.dp
    val xl: Dp = 24.dp
    val xxl: Dp = 32.dp
    val xxxl: Dp = 48.dp

    /** TV-safe insets. */
    val SafeHorizontal: Dp = 48.dp
    /**
     * 48dp and 27dp are 5% of a 960x540dp screen.
     */
    val SafeVertical: Dp = 27.dp

    /** Content padding built from the safe insets. */
    val safe = PaddingValues(horizontal = SafeHorizontal, vertical = SafeVertical)

    // The step names some screens use.
    @get:JvmName("getXSAlias") val XS = xs
    @get:JvmName("getXsAlias") val Xs = xs
    @get:JvmName("getSAlias") val S = s
    @get:JvmName("getMAlias") val M = m
    @get:JvmName("getLAlias") val L = l
}
