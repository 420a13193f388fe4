package com.ralsavia.core.model

/** User density preference for the guide. */
enum class GuideDensity { Compact, Regular, Large }
