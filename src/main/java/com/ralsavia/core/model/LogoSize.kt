package com.ralsavia.core.model

/** A logo's size in pixels. */
data class LogoSize(val width: Int, val height: Int)
