package com.ralsavia.core.model

/** What the app shows on launch. */
enum class OpenOn { TvGuide, LastChannel }
