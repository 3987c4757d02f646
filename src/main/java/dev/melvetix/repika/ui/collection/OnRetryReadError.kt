package dev.melvetix.repika.ui.collection

import java.util.concurrent.CancellationException

internal suspend fun CollectionViewModel.onRetryReadError(error: Throwable) {
    // CancellationException must propagate so coroutine structure is respected.
    if (error is CancellationException) throw error
    // Loading ends on failure too, so loading is not left set.
    mutableState.value =
        state.value.copy(
            loading = false,
            dataError = true,
        )
}
