package com.ralsavia.tv

/**
 * The id goes to vodRepository unchanged, with no validation in this function.
 */
private suspend fun toggleMovieFavorite(app: AppState, id: String) {
    app.graph.vodRepository.toggleFavorite(id)
}
