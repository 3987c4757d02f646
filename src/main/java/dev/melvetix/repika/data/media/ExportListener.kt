/*
 * Turns the export callbacks of a Media3 Transformer into the outcome of a suspended coroutine.
 * Completion resumes it normally, and an error resumes it with the ExportException.
 */
package dev.melvetix.repika.data.media

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ExportListener(
    private val continuation: CancellableContinuation<Unit>,
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, result: ExportResult) {
        // The isActive check stops a late callback from resuming a continuation that was already
        // cancelled or resumed.
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onError(
        composition: Composition,
        result: ExportResult,
        exception: ExportException,
    ) {
        if (continuation.isActive) continuation.resumeWithException(exception)
    }
}
