/*
 * Turns a text offset into a range built around one index of layoutResult, for moving forward
 * (getWordRangeStartingAt) or backward (getWordRangeEndingAt) through the segment text. Both
 * methods pick an index from the offset. They then take the range start from getLineEdgeOffset
 * with rtlDirection, and the end from getLineEdgeOffset with ltrDirection plus one, and pass both
 * to rangeOf. layoutResult must be set before either call.
 */
package unnamed

class LayoutOffsetMapper : SegmentIterator() {
    lateinit var layoutResult: androidx.compose.ui.text.c

    override fun getWordRangeStartingAt(offset: Int): IntArray? {
        // Empty text, or an offset at or past its length, gives null. A negative offset uses the
        // index for offset 0, and an offset not exactly at an index's start edge moves to the next
        // index.
        if (segmentText().isNotEmpty() && offset < segmentText().length) {
            val line = if (offset < 0) {
                layoutResult.b_3.d(0)
            } else {
                val candidate = layoutResult.b_3.d(offset)
                if (getLineEdgeOffset(candidate, rtlDirection) == offset) {
                    candidate
                } else {
                    candidate + 1
                }
            }
            // An index at or past b_3.f gives null.
            if (line < layoutResult.b_3.f) {
                val start = getLineEdgeOffset(line, rtlDirection)
                val end = getLineEdgeOffset(line, ltrDirection) + 1
                return rangeOf(start, end)
            }
        }
        return null
    }

    override fun getWordRangeEndingAt(offset: Int): IntArray? {
        // An offset of 0 or less gives null, and an offset past the length is clamped to it. An
        // offset not just after an index's end edge falls back to the previous index, and a
        // negative result gives null.
        if (segmentText().isNotEmpty() && offset > 0) {
            val line = if (offset > segmentText().length) {
                layoutResult.b_3.d(segmentText().length)
            } else {
                val candidate = layoutResult.b_3.d(offset)
                if (getLineEdgeOffset(candidate, ltrDirection) + 1 == offset) {
                    candidate
                } else {
                    candidate - 1
                }
            }
            if (line >= 0) {
                val start = getLineEdgeOffset(line, rtlDirection)
                val end = getLineEdgeOffset(line, ltrDirection) + 1
                return rangeOf(start, end)
            }
        }
        return null
    }

    /**
     * Returns the line start when direction differs from the direction at that start. Otherwise it
     * returns the line end minus 1.
     */
    fun getLineEdgeOffset(
        line: Int,
        direction: LineDirection
    ): Int {
        val startOfLine = layoutResult.h(line)
        val textDirection = layoutResult.i(startOfLine)
        return if (direction != textDirection) {
            layoutResult.h(line)
        } else {
            androidx.compose.ui.text.c.e(layoutResult, line) - 1
        }
    }

    companion object {
        val rtlDirection: LineDirection = LineDirection.Rtl
        val ltrDirection: LineDirection = LineDirection.Ltr

        var instance: LayoutOffsetMapper? = null
    }
}
