package com.ralsavia.core.designsystem

import androidx.tv.material3.Typography

// Lot type ramp mapped onto the TV Material typography roles.
val LotTypography = Typography(
    displaySmall = LotType.Display,
    headlineLarge = LotType.Title,
    headlineMedium = LotType.Title,
    headlineSmall = LotType.Headline,
    titleLarge = LotType.Headline,
    titleMedium = LotType.BodyStrong,
    titleSmall = LotType.Label,
    bodyLarge = LotType.Body,
    bodyMedium = LotType.Body,
    bodySmall = LotType.Label,
    labelLarge = LotType.Label,
    labelMedium = LotType.Label,
    labelSmall = LotType.Caption,
)
