/*
 * Merges a set of paragraph attributes onto an existing ParagraphSpec, where each argument either
 * replaces the receiver's value or, when unspecified, keeps it. Integer arguments count as
 * unspecified at zero and object arguments at null. The packed line height counts as unspecified
 * when its type bits are zero. When nothing would change, the receiver itself is returned, so an
 * unchanged spec is not reallocated.
 */
package unnamed

object ParagraphStyleUtils {
    val defaultFlags = 0
    val defaultSize: Long = androidx.compose.ui.unit.i.c

    @JvmStatic
    fun ParagraphSpec.copy(
        textAlign: Int,
        textDirection: Int,
        lineHeight: Long,
        textIndent: androidx.compose.ui.text.style.f?,
        platformStyle: PlatformParagraphSpec?,
        lineHeightStyle: androidx.compose.ui.text.style.b?,
        lineBreak: Int,
        hyphens: Int,
        textMotion: androidx.compose.ui.text.style.g?):
    ParagraphSpec {
        // Zero type bits mean the given line height is unspecified
        if (textAlign == 0 ||
            textAlign == this.textAlign) {
            // Each field passes when it is unspecified or equal to the receiver's. For example,
            // with only hyphens = 3 given, a receiver already at 3 is returned as is, while a
            // receiver at 1 gets a new spec with hyphens 3 and every other field copied.
            if ((
                    (lineHeight and 0xff00000000L) == 0L ||
                    androidx.compose.ui.unit.i.b(lineHeight, this.lineHeight)) &&
                (
                    textIndent == null ||
                    textIndent == this.textIndent) &&
                (
                    textDirection == 0 ||
                    textDirection == this.textDirection) &&
                (
                    platformStyle == null ||
                    platformStyle == this.platformStyle) &&
                (
                    lineHeightStyle == null ||
                    lineHeightStyle == this.lineHeightStyle) &&
                (
                    lineBreak == 0 ||
                    lineBreak == this.lineBreak) &&
                (
                    hyphens == 0 ||
                    hyphens == this.hyphens) &&
                (
                    textMotion == null ||
                    textMotion == this.textMotion)) return this
        }
        return ParagraphSpec(
            if (textAlign == 0)
                this.textAlign
            else
                textAlign,
            if (textDirection == 0)
                this.textDirection
            else
                textDirection,
            if ((lineHeight and 0xff00000000L) == 0L)
                this.lineHeight
            else
                lineHeight,
            if (textIndent == null)
                this.textIndent
            else
                textIndent,
            if (this.platformStyle != null && platformStyle == null)
                this.platformStyle
            else
                platformStyle,
            if (lineHeightStyle == null)
                this.lineHeightStyle
            else
                lineHeightStyle,
            if (lineBreak == 0)
                this.lineBreak
            else
                lineBreak,
            if (hyphens == 0)
                this.hyphens
            else
                hyphens,
            if (textMotion == null)
                this.textMotion
            else
                textMotion)
    }
}
