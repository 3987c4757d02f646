/*
 * Paints the image region that starts at its top-left corner and spans srcSize, stretched to the
 * size the draw scope gives. The constructor rejects a negative region or one larger than the
 * image, and that region is also the intrinsic size. Alpha and color filter arrive through the
 * Painter hooks and are read by each draw. Equality, hashing and text form use image, region and
 * filter quality only.
 */
package unnamed

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntSize

class BitmapPainter(
    val image: ImageBitmap,
    private val srcSize: IntSize
) : Painter() {
    private var alpha: Float = 1.0f
    private var colorFilter: ColorFilter? = null
    /**
     * No member here reassigns it, so every draw uses Low.
     */
    private var filterQuality: FilterQuality = FilterQuality.Low

    private val contentSize: IntSize

    init {
        // Check that the source size is non-negative and within the bounds of
        // the image.
        if (srcSize.width < 0 || srcSize.height < 0 ||
            srcSize.width > image.width ||
            srcSize.height > image.height
        ) {
            // For a 100x50 image, a srcSize of 100x50 passes, but 101x50 or -1x50 reaches this
            // throw.
            throw IllegalArgumentException("Failed requirement.")
        }
        this.contentSize = srcSize
    }

    /**
     * Returning true tells Painter this class applies the alpha itself in onDraw.
     */
    override fun applyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    override val intrinsicSize: Size get() = contentSize.toSize()

    override fun DrawScope.onDraw() {
        drawImage(
            image,
            srcOffset = IntOffset.Zero,
            srcSize = srcSize,
            dstSize = IntSize(
                Math.round(size.width),
                Math.round(size.height)
            ),
            alpha = alpha,
            colorFilter = colorFilter,
            filterQuality = filterQuality
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BitmapPainter) return false

        if (image != other.image) return false
        if (srcSize != other.srcSize) return false
        if (filterQuality != other.filterQuality) return false

        return true
    }

    override fun hashCode(): Int {
        var result = image.hashCode()
        // The offset term is a constant, so hashCode stays consistent with equals, which has no
        // offset to compare.
        result = 31 * result + IntOffset.Zero.hashCode()
        result = 31 * result + srcSize.hashCode()
        result = 31 * result + filterQuality.hashCode()
        return result
    }

    override fun toString(): String {
        return "BitmapPainter(" +
                "image=$image, " +
                "srcOffset=${IntOffset.Zero}, " +
                "srcSize=$srcSize, " +
                "filterQuality=" +
                when (filterQuality) {
                    FilterQuality.None -> "None"
                    FilterQuality.Low -> "Low"
                    FilterQuality.Medium -> "Medium"
                    FilterQuality.High -> "High"
                    else -> "Unknown"
                } +
                ")"
    }
}
