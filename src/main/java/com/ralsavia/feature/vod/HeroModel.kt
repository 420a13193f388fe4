package com.ralsavia.feature.vod

/** Model for the hero spotlight. */
internal class HeroModel(
    val label: String?,
    val title: String,
    val meta: String,
    val art: String?,
    val action: String,
    val onClick: () -> Unit,
)
