/*
 * Toggles a movie's favorite state by id through the vodRepository in app.graph.
 */
package com.ralsavia.tv

internal suspend fun toggleMovieFavorite(app: AppState, id: String) {
    app.graph.vodRepository.toggleFavorite(id)
}
