// STAND-IN for androidx.media3:media3-transformer, which no registry here serves. A transcoder is a
// renderer, so this one does not transcode: start() copies the clip's bytes unchanged to the output
// (no clipping, scaling or audio removal), a slice every TICK_MS on the calling looper, reports how
// far it got through getProgress and calls the listeners' onCompleted or onError; cancel() stops it.
// Only the members Repika calls are here.
package androidx.media3.transformer

import android.content.Context
import android.media.metrics.LogSessionId
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class Composition

class ExportResult

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class ProgressHolder {
    @JvmField var progress = 0
}

class Effects(audioProcessors: List<AudioProcessor>, videoEffects: List<Effect>)

class EditedMediaItem(val mediaItem: MediaItem) {
    class Builder(private val mediaItem: MediaItem) {
        fun setRemoveAudio(removeAudio: Boolean) = this
        fun setEffects(effects: Effects) = this
        fun build() = EditedMediaItem(mediaItem)
    }
}

class DefaultDecoderFactory {
    class Builder(context: Context) {
        fun setMediaCodecSelector(selector: MediaCodecSelector) = this
        fun setEnableDecoderFallback(enable: Boolean) = this
        fun build() = DefaultDecoderFactory()
    }
}

class DefaultAssetLoaderFactory(context: Context, decoderFactory: DefaultDecoderFactory, clock: Clock, logSessionId: LogSessionId?)

class Transformer private constructor(private val listeners: List<Listener>) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult)
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException)
    }

    class Builder(context: Context) {
        private val listeners = mutableListOf<Listener>()
        fun setAssetLoaderFactory(factory: DefaultAssetLoaderFactory) = this
        /**
         * The MIME type is ignored here, while the real builder rejects a type that is not a video
         * type.
         */
        fun setVideoMimeType(mimeType: String) = this
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(listeners.toList())
    }

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var total = 0L
    private var written = 0L

    /**
     * A second start here replaces the open streams and keeps the first copy posted, whereas the
     * real Transformer throws IllegalStateException while an export is in progress.
     */
    fun start(item: EditedMediaItem, path: String) {
        // Repika hands in file URIs only.
        val file = File(item.mediaItem.localConfiguration!!.uri.path!!)
        try {
            input = file.inputStream()
            output = FileOutputStream(path)
        } catch (error: IOException) {
            return fail(error)
        }
        total = file.length()
        val slice = ByteArray((total / SLICES).coerceIn(1L, 1L shl 20).toInt())
        handler.post(object : Runnable {
            override fun run() {
                try {
                    val read = input!!.read(slice)
                    if (read >= 0) {
                        output!!.write(slice, 0, read)
                        written += read
                        handler.postDelayed(this, TICK_MS)
                        return
                    }
                } catch (error: IOException) {
                    return fail(error)
                }
                close()
                listeners.forEach { it.onCompleted(Composition(), ExportResult()) }
            }
        })
    }

    fun getProgress(holder: ProgressHolder): Int {
        if (input == null || total == 0L) return PROGRESS_STATE_NOT_STARTED
        holder.progress = (written * 100 / total).toInt()
        return PROGRESS_STATE_AVAILABLE
    }

    fun cancel() = close()

    private fun fail(error: IOException) {
        close()
        listeners.forEach { it.onError(Composition(), ExportResult(), ExportException("Export failed", error)) }
    }

    private fun close() {
        handler.removeCallbacksAndMessages(null)
        input?.close(); output?.close()
        input = null; output = null
    }

    companion object {
        const val PROGRESS_STATE_NOT_STARTED = 0
        const val PROGRESS_STATE_AVAILABLE = 2
        private const val SLICES = 20
        private const val TICK_MS = 50L
    }
}
