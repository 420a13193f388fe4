package com.ralsavia.core.model

/**
 * The set of accent colours, a curated choice of shades rather than arbitrary
 * colours.
 */
enum class AccentColor { Purple, Violet, Orchid, Indigo }
