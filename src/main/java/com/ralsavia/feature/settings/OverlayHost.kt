package com.ralsavia.feature.settings

/** Overlays a pane can open. */
internal class OverlayHost(
    val showChoice: (ChoiceSpec) -> Unit,
)
