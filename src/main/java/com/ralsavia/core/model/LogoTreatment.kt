package com.ralsavia.core.model

/**
 * The treatment chosen to make a logo readable on the guide's dark tile,
 * produced by [LogoContrast].
 */
enum class LogoTreatment {
    /** Already reads on the dark tile; draw untouched. */
    Plain,

    /** Drawn on a pale plate behind the logo. */
    LightPlate,

    /** For monochrome art: drawn inverted. */
    Inverted
}
