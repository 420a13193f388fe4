package com.ralsavia.core.model

/** Guide display mode. */
enum class GuideView { GRID, NOW_AND_NEXT }
