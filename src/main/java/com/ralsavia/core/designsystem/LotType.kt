/*
 * Defines the app's text styles as fixed TextStyle values with no font family, so the platform
 * default applies. Sizes and line heights are in sp, so they grow with the fontScale that
 * LotEpgTheme folds into LocalDensity. LotTypography then maps these styles onto TV Material
 * roles.
 */
package com.ralsavia.core.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Lot type ramp, rendered with the platform default font.
 */
object LotType {
    val display = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 48.sp)
    val title = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp)
    val headline = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
    val body = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp)
    val bodyStrong = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val label = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    /**
     * caption matches label in size, weight and line height but is a separate value, so editing
     * one leaves the other unchanged.
     */
    val caption = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)

    // The names some screens use in PascalCase.
    @get:JvmName("getLabelAlias") val Label = label
    @get:JvmName("getHeadlineAlias") val Headline = headline
    @get:JvmName("getBodyStrongAlias") val BodyStrong = bodyStrong
}
