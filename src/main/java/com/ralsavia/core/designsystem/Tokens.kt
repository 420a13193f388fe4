package com.ralsavia.core.designsystem

import androidx.tv.material3.Typography

// Lot type ramp mapped onto the TV Material typography roles.
val LotTypography = Typography(
    displaySmall = LotType.display,
    headlineLarge = LotType.title,
    headlineMedium = LotType.title,
    headlineSmall = LotType.headline,
    titleLarge = LotType.headline,
    titleMedium = LotType.bodyStrong,
    titleSmall = LotType.label,
    bodyLarge = LotType.body,
    bodyMedium = LotType.body,
    bodySmall = LotType.label,
    labelLarge = LotType.label,
    labelMedium = LotType.label,
    labelSmall = LotType.caption,
)
