/*
 * Checks a chosen audio file by decoding it fully. It requires a stored size of 1 byte to 2 MiB,
 * exactly one audio track, no sample past 10 seconds and a decode finished within 15 seconds. Size
 * and duration go to SoundLimits.validate twice: once with the declared duration before decoding
 * and once after decoding. The checks here throw IllegalArgumentException through require. The
 * finally block releases the extractor and the decoder.
 */
package dev.melvetix.repika.reminders.sound

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun validateSound(file: File) {
    val storedBytes = file.length()
    // 2_097_152 is 2 × 1024 × 1024. An empty file of 0 bytes falls outside the range.
    require(storedBytes in 1..2_097_152L) { "El audio debe ocupar como máximo 2 MiB." }
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    try {
        extractor.setDataSource(file.absolutePath)
        require(extractor.trackCount == 1) { "Selecciona un archivo con una única pista de audio." }
        val format = extractor.getTrackFormat(0)
        val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
        require(mime.startsWith("audio/")) { "El archivo no contiene audio compatible." }
        // The duration is in microseconds. It is 0 when undeclared, and then the early check is
        // skipped.
        val declaredDuration = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
        if (declaredDuration > 0) SoundLimits.validate(file.length(), declaredDuration)

        extractor.selectTrack(0)
        decoder = MediaCodec.createDecoderByType(mime)
        decoder.configure(format, null, null, 0)
        decoder.start()
        val info = MediaCodec.BufferInfo()
        var inputFinished = false
        var outputFinished = false
        var decodedDuration = 0L
        var bytes = 0L
        val deadline = SystemClock.elapsedRealtime() + 15_000L
        while (!outputFinished) {
            // Throws if the calling coroutine was cancelled, which stops the loop.
            currentCoroutineContext().ensureActive()
            require(SystemClock.elapsedRealtime() < deadline) { "No se pudo decodificar el audio a tiempo." }
            if (!inputFinished) {
                // The timeout is 10,000 µs. A negative index means no input buffer is free yet, so
                // the loop tries again.
                val inputIndex = decoder.dequeueInputBuffer(10_000)
                if (inputIndex >= 0) {
                    val inputBuffer = decoder.getInputBuffer(inputIndex)!!
                    val sampleSize = extractor.readSampleData(inputBuffer, 0)
                    // A negative size means the extractor has no more samples, so an empty
                    // end-of-stream buffer is queued.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputFinished = true
                    } else {
                        require(extractor.sampleTime <= 10_000_000L) { "El sonido supera 10 segundos." }
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            // Negative indices, such as try-again or format-changed, are ignored.
            val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)
            if (outputIndex >= 0) {
                bytes += info.size.toLong()
                // Keeping the maximum means an out-of-order timestamp cannot lower the measured
                // duration.
                decodedDuration = maxOf(decodedDuration, info.presentationTimeUs)
                require(decodedDuration <= 10_000_000L) { "El sonido supera 10 segundos." }
                outputFinished = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                decoder.releaseOutputBuffer(outputIndex, false)
            }
        }
        val output = decoder.outputFormat
        val channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val sampleRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        require(bytes > 0 && channels > 0 && sampleRate > 0) { "El archivo no contiene audio decodificable." }
        // 16-bit PCM is assumed when the key is absent.
        val encoding = if (output.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            output.getInteger(MediaFormat.KEY_PCM_ENCODING)
        } else {
            AudioFormat.ENCODING_PCM_16BIT
        }
        // Bytes por muestra según la codificación PCM de salida
        val bytesPerSample = when (encoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            AudioFormat.ENCODING_PCM_32BIT -> 4
            else -> 2
        }
        // For example, 441,000 bytes at 44,100 Hz, 2 channels and 2 bytes per sample gives
        // 441,000,000,000 / 176,400 = 2,500,000 µs, which is 2.5 s.
        val decodedByRate = bytes * 1_000_000L / (sampleRate.toLong() * channels * bytesPerSample)
        SoundLimits.validate(file.length(), maxOf(decodedByRate, declaredDuration))
    } finally {
        // stop can throw if the codec never started, so the failure is swallowed and release still
        // runs.
        runCatching { decoder?.stop() }
        decoder?.release()
        extractor.release()
    }
}
