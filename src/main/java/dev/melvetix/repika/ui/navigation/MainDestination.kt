/*
 * Defines the bottom-bar tabs and rebuilds the tab back history when one is selected.
 */
package dev.melvetix.repika.ui.navigation

/** The bottom bar's tabs, in bar order. */
enum class MainDestination(val label: String) {
    HOME("Inicio"),
    DECKS("Mazos"),
    PROGRESS("Progreso"),
    SETTINGS("Ajustes"),
}

internal fun mainHistoryAfterSelection(
    history: List<String>,
    destination: MainDestination,
): List<String> {
    if (destination == MainDestination.HOME) {
        return listOf(MainDestination.HOME.name)
    }
    // For example, history [HOME, DECKS, PROGRESS] with DECKS selected gives [HOME, PROGRESS,
    // DECKS]: HOME stays first and the selected tab moves last.
    return listOf(MainDestination.HOME.name) +
            history.filterNot { it == MainDestination.HOME.name || it == destination.name } +
            destination.name
}
