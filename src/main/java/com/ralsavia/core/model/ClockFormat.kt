package com.ralsavia.core.model

/** How the clock is rendered. */
enum class ClockFormat { Hours12, Hours24 }
