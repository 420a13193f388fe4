package com.ralsavia.core.model

/** Video resize modes. */
enum class ResizeMode { Fit, Fill, Zoom, Stretch16x9, Stretch4x3 }
