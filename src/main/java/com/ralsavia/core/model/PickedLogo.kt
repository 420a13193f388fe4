package com.ralsavia.core.model

/** The logo chosen for a channel and where it came from. */
data class PickedLogo(val url: String, val source: LogoSource)
