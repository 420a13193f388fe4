package com.ralsavia.core.model

/**
 * Actions offered by the program-detail dialog.
 */
enum class DetailAction {
    Watch,
    StartOver,
    PlayFromStart,
    /**
     * Favorites uses separate add and remove actions, not one toggle.
     */
    AddToFavorites,
    RemoveFromFavorites,
    Remind,
    Record,
    Follow,
}
