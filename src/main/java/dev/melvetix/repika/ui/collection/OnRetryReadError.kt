package dev.melvetix.repika.ui.collection

import java.util.concurrent.CancellationException

private suspend fun CollectionViewModel.onRetryReadError(error: Throwable) {
    // CancellationException must propagate so coroutine structure is respected.
    if (error is CancellationException) throw error
    // Restoring ends on failure too, so isRestoring is not left set.
    mutableState.value =
        state.value.copy(
            isRestoring = false,
            readError = true,
        )
}
