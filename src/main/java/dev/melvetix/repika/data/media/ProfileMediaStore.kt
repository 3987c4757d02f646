package dev.melvetix.repika.data.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import dev.melvetix.repika.data.preferences.CoverKind
import dev.melvetix.repika.data.preferences.CoverMedia
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.math.min

/** A picked video clip, copied to the cache as [source], waiting for its fragment to be chosen. */
data class VideoDraft(val source: String, val durationMs: Long)

data class GifInfo(val width: Int, val height: Int, val frames: Int, val durationMs: Long)

/**
 * Profile media live as files in the app's private "media" folder; the profile names them. Drafts
 * and export outputs live in the cache. Every new file gets a new name, so a replaced picture never
 * shows under an old name.
 */
class ProfileMediaStore(val context: Context) {
    fun file(name: String?): File? = name?.let { File(File(context.filesDir, "media").apply { mkdirs() }, it) }

    fun source(name: String) = File(context.cacheDir, name)

    /** Copies picked content into a new cache file and returns its name. */
    fun copySource(uri: Uri): String = "source-${UUID.randomUUID()}".also { name ->
        context.contentResolver.openInputStream(uri)!!.use { input -> source(name).outputStream().use { input.copyTo(it) } }
    }

    /** Keeps the picked image, scaled down, as a new still and returns its name. */
    fun importImage(uri: Uri): String {
        val source = source(copySource(uri))
        try {
            return still(source)
        } finally {
            source.delete()
        }
    }

    /** A GIF within the GIF limits, or else a still image, becomes a cover with a still poster. */
    fun cover(source: File): CoverMedia {
        val header = ByteArray(3).also { bytes -> source.inputStream().use { it.read(bytes) } }
        if (header.decodeToString() != "GIF") return CoverMedia(CoverKind.IMAGE, null, still(source))
        inspectGif(source)
        val poster = still(source)
        return CoverMedia(CoverKind.GIF, "cover-${UUID.randomUUID()}.gif".also { source.copyTo(file(it)!!) }, poster)
    }

    /** The picked content as a clip to trim, or null when it holds no video. */
    fun draft(uri: Uri, source: String) = MediaMetadataRetriever().run {
        try {
            setDataSource(context, uri)
            val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
            if (extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes" && duration > 0) VideoDraft(source, duration) else null
        } catch (_: RuntimeException) {
            // Content the retriever cannot open, such as a still image, is no video.
            null
        } finally {
            release()
        }
    }

    /** The first frame of a processed clip as a still, or null when the clip gives none. */
    fun poster(video: File) = MediaMetadataRetriever().run {
        try {
            setDataSource(video.absolutePath)
            getFrameAtTime(0)?.let(::save)
        } finally {
            release()
        }
    }

    private fun still(file: File) = save(ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(file.readBytes()))) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        // The longer side is kept at most 1600 px, as the screens show it.
        val scale = min(1f, 1600f / maxOf(info.size.width, info.size.height))
        decoder.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
    })

    @Suppress("DEPRECATION") // WEBP_LOSSY needs API 30.
    private fun save(bitmap: Bitmap) = "still-${UUID.randomUUID()}.webp".also { name ->
        file(name)!!.outputStream().use { bitmap.compress(Bitmap.CompressFormat.WEBP, 90, it) }
    }
}
