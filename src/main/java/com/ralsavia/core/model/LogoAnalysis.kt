package com.ralsavia.core.model

/** Pixel measurements of a logo and the treatment chosen for it. */
data class LogoAnalysis(
    val bounds: PixelBounds?,
    val mostlyEmpty: Boolean,
    val luminance: Double,
    val contrast: Double,
    val monochrome: Boolean,
    val treatment: LogoTreatment,
)
