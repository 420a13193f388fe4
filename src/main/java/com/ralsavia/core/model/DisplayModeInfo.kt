package com.ralsavia.core.model

/** A supported display mode (one resolution + refresh of the panel). */
data class DisplayModeInfo(val id: Int, val width: Int, val height: Int, val refreshRate: Float)
