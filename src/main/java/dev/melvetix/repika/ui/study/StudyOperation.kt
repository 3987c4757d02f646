/*
 * Runs a view model action and records any ordinary exception it throws as an error message in
 * state.
 */
package dev.melvetix.repika.ui.study

import dev.melvetix.repika.domain.review.StudyProblem
import java.util.concurrent.CancellationException

internal suspend fun StudyViewModel.operation(action: suspend () -> Unit) {
    try {
        action()
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of becoming
        // an error message.
        throw exception
    } catch (exception: Exception) {
        val show = exception as? StudyProblem
        // A StudyProblem shows its own message; otherwise the text depends on whether the settings
        // route is open.
        mutableState.value = state.value.copy(
            error = if (show != null) show.message else if (state.value.route == StudyRoute.SETTINGS) {
                "No pudimos guardar los ajustes. El valor anterior se conserva; puedes reintentar."
            } else {
                "No pudimos guardar el cambio. Intenta de nuevo; la sesión sigue conservada."
            },
        )
    } finally {
        // Runs after success, failure and cancellation, so busy is always cleared.
        mutableState.value = state.value.copy(busy = false)
    }
}
