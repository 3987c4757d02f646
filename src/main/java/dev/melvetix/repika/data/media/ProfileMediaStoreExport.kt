/*
 * Clips a video file to the range from start to end in milliseconds, drops its audio, fits it to
 * 1280x720 and re-encodes it as H.264 with a Media3 Transformer. The call suspends until the
 * export listener resumes it. Meanwhile a sibling coroutine polls progress. Whether the export
 * completes, fails or is cancelled, the poller and the Transformer are cancelled, and only after
 * that is any captured error rethrown.
 */
package dev.melvetix.repika.data.media

import android.media.metrics.LogSessionId
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

@OptIn(UnstableApi::class)
internal suspend fun ProfileMediaStore.exportVideo(
    input: File,
    start: Long,
    end: Long,
    output: File,
    progress: (Int?) -> Unit,
) {
    // Built from the caller's context, so the poller launched below becomes a child of the calling
    // coroutine's Job.
    val exportScope = CoroutineScope(coroutineContext)
    // These holders let the suspend block publish the Transformer and the poller so the cleanup
    // after try can reach them.
    val transformer = Ref.ObjectRef<Transformer?>()
    val poller = Ref.ObjectRef<Job?>()
    // Errors are held here rather than thrown at once, so cleanup always runs first; this includes
    // CancellationException.
    var failure: Throwable? = null
    try {
        suspendCancellableCoroutine<Unit> { continuation ->
            val mediaItem =
                MediaItem.Builder()
                    .setUri(Uri.fromFile(input))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(start)
                            .setEndPositionMs(end)
                            .build(),
                    )
                    .build()
            // Scale-to-fit-with-crop fills the whole 1280x720 frame and crops the overflow, so a
            // 1080x1920 portrait clip is scaled to 1280 wide and cropped to 720 high.
            val editedItem =
                EditedMediaItem.Builder(mediaItem)
                    .setRemoveAudio(true)
                    .setEffects(
                        Effects(
                            emptyList(),
                            listOf(
                                Presentation.createForWidthAndHeight(
                                    1280,
                                    720,
                                    Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP,
                                ),
                            ),
                        ),
                    )
                    .build()
            // Fallback lets Media3 try other decoders if the one chosen by profileVideoCodecs
            // fails to initialise.
            val decoderFactory =
                DefaultDecoderFactory.Builder(context)
                    .setMediaCodecSelector(profileVideoCodecs)
                    .setEnableDecoderFallback(true)
                    .build()
            val assetLoaderFactory =
                DefaultAssetLoaderFactory(
                    context,
                    decoderFactory,
                    Clock.DEFAULT,
                    LogSessionId.LOG_SESSION_ID_NONE,
                )
            // The ExportListener is the only thing that resumes the continuation, on completion or
            // on error.
            transformer.element =
                Transformer.Builder(context)
                    .setAssetLoaderFactory(assetLoaderFactory)
                    .setVideoMimeType("video/avc")
                    .addListener(ExportListener(continuation))
                    .build()
            transformer.element!!.start(editedItem, output.absolutePath)
            poller.element =
                exportScope.launch {
                    pollProgress(transformer, progress)
                }
        }
    } catch (error: Throwable) {
        failure = error
    }
    // Stops the progress callbacks before returning, so none arrive after the export ends.
    poller.element?.cancel()
    // Cancel on the main thread even if the calling coroutine was cancelled.
    withContext(NonCancellable + Dispatchers.Main.immediate) {
        // The element is still null if building failed before it was assigned, so the safe call
        // skips cancel.
        transformer.element?.cancel()
    }
    // Rethrown after cleanup, so an export error or the caller's cancellation still reaches the
    // caller.
    failure?.let { throw it }
}
