package com.ralsavia.feature.settings

/** One modal "pick from list" overlay. */
internal class ChoiceSpec(
    val title: String,
    val options: List<String>,
    val selected: Int,
    val onPick: (Int) -> Unit,
)
