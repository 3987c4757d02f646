/*
 * Reports export progress every 150 ms until the scope is cancelled, passing null whenever the
 * Transformer has no progress to give.
 */
package dev.melvetix.repika.data.media

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.pollProgress(
    transformer: Ref.ObjectRef<Transformer?>,
    progress: (Int?) -> Unit,
) {
    val holder = ProgressHolder()
    while (isActive) {
        val available =
            transformer.element!!.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE
        // holder.progress is a percentage; it is read only when the state says it is available.
        progress(if (available) holder.progress else null)
        delay(150L)
    }
}
