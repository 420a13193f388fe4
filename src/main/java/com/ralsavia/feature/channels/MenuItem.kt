package com.ralsavia.feature.channels

/** One choice of a [MenuDialog]. */
class MenuItem(val label: String, val onClick: () -> Unit)
