package com.ralsavia.core.model

/** Where the logo on screen came from. */
enum class LogoSource { UserOverride, Playlist, Xmltv }
