/*
 * Static helpers for text selection handles, SQLite column lookup, pager offsets, byte escaping,
 * Vorbis header and comment parsing, span resetting, frame-relative value stacks, coroutine
 * completion, an int max-heap and rectangle conversion, plus an abstract byte-buffer parser. Most
 * helpers stand alone and take all their state as arguments. A few work in pairs: parse checks the
 * buffer before handing it to parseWith, and readComments calls checkVorbisHeader first when
 * asked. The selection helpers read packed 64-bit ranges, and heapInsert and drainHeap share one
 * IntHeap whose slot 0 always holds the largest value.
 */
package unnamed

import android.graphics.Rect
import android.graphics.RectF
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import androidx.sqlite.SQLiteStatement
import com.google.common.base.Preconditions
import com.google.common.base.Predicate
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Subclasses supply parseWith; callers go through parse, which enforces the buffer layout first.
 */
abstract class MiscUtils() {

    /**
     * Guava's checkNotNull throws NullPointerException on null data, and checkArgument throws
     * IllegalArgumentException if the buffer is not at position 0 or is not backed by an array
     * starting at offset 0. This lets parseWith index the backing array directly from 0.
     */
    fun parse(request: ParseRequest): ParseResult? {
        val buffer: ByteBuffer =
            Preconditions.checkNotNull(request.data)
        Preconditions.checkArgument(
            buffer.position() == 0
                    && buffer.hasArray()
                    && buffer.arrayOffset() == 0
        )
        return parseWith(request, buffer)
    }

    abstract fun parseWith(request: ParseRequest, buffer: ByteBuffer): ParseResult?

    companion object {
        // The moving handle's offset is the start offset for a start handle, otherwise the end
        // offset. Both lazies are evaluated only on the paths that return adjustedPosition or
        // compare against currentLine, so cheaper exits skip that work.
        @JvmStatic
        fun updateSelection(
            selectionInfo: SelectionInfo,
            selectionLayout: SelectionLayout,
            newPosition: Position
        ): Position {
            val endOffset: Int = selectionLayout.endOffset
            val startOffset: Int = selectionLayout.startOffset
            val isStartHandle: Boolean = selectionInfo.isStartHandle
            val offset = if (isStartHandle) startOffset else endOffset
            val textLayout =
                selectionLayout.textLayout as androidx.compose.ui.text.c
            val previousOffset: Int = selectionLayout.previousOffset
            val currentLine = lazy(
                LazyThreadSafetyMode.NONE,
                StartOffsetInit(offset, selectionLayout)
            )
            val adjustedPosition = lazy(
                LazyThreadSafetyMode.NONE,
                EndOffsetInit(
                    selectionLayout,
                    offset,
                    if (isStartHandle) endOffset else startOffset,
                    selectionInfo,
                    currentLine
                )
            )
            if (offset == previousOffset) {
                return newPosition
            }
            // If textLayout.b_3.d at the previous offset differs from the value currentLine
            // computes for the handle offset, the adjusted position wins outright.
            if (textLayout.b_3.d(previousOffset) != (currentLine.value as Number).toInt()) {
                return adjustedPosition.value as Position
            }
            // Boundary around the new offset: start in the high 32 bits, end in the low 32 bits.
            val wordBoundary: Long = textLayout.l(newPosition.offset)
            // Example: a start of 5 and an end of 2 give CROSSED, while equal offsets give
            // COLLAPSED.
            val crossingState: CrossingState = if (startOffset < endOffset) {
                CrossingState.NOT_CROSSED
            } else {
                if (startOffset > endOffset) CrossingState.CROSSED else CrossingState.COLLAPSED
            }
            if (previousOffset != -1) {
                if (offset == previousOffset) {
                    return selectionLayout.positionAt(offset)
                }
                // The xor flips the expected direction when the handles are crossed. An uncrossed
                // start handle keeps its raw offset if it did not move backwards, and the other
                // cases keep it if it did not move forwards.
                if (isStartHandle xor (crossingState == CrossingState.CROSSED)) {
                    if (offset >= previousOffset) {
                        return selectionLayout.positionAt(offset)
                    }
                } else if (offset <= previousOffset) {
                    return selectionLayout.positionAt(offset)
                }
            }
            // When the new position sits exactly on either edge of the boundary around it, the
            // adjusted position is used; otherwise the raw handle offset is.
            if (newPosition.offset != (wordBoundary shr 32).toInt()) {
                if (newPosition.offset != (wordBoundary and 0xFFFFFFFFL).toInt()) {
                    return selectionLayout.positionAt(offset)
                }
                return adjustedPosition.value as Position
            } else {
                return adjustedPosition.value as Position
            }
        }

        // Builds the start and end positions from the same crossing flag, so both ends agree on
        // which half of each range they take.
        @JvmStatic
        fun createSelectionPair(
            selectionInfo: SelectionInfo,
            selectionKind: SelectionKind
        ): SelectionPair {
            val crossingState: CrossingState = selectionInfo.crossingState()
            val selectionLayout: SelectionLayout =
                selectionInfo.layout as SelectionLayout
            val crossed = crossingState == CrossingState.CROSSED
            return SelectionPair(
                offsetFor(selectionLayout, crossed, true, selectionKind),
                offsetFor(selectionLayout, crossed, false, selectionKind),
                crossed
            )
        }

        // Mode 2 derives the range from the raw text with TextBoundaries; every other mode asks
        // the text layout for a packed range at the offset.
        @JvmStatic
        fun offsetFor(
            selectionLayout: SelectionLayout, crossed: Boolean, isStart: Boolean,
            selectionKind: SelectionKind
        ): Position {
            val range: Long
            val offset: Int = if (isStart) selectionLayout.startOffset else selectionLayout.endOffset
            when (selectionKind.mode) {
                2 -> {
                    val text: String =
                        (selectionLayout.textLayout as androidx.compose.ui.text.c).a.a.n
                    range = TextRanges.pack(
                        TextBoundaries.rangeStart(text, offset),
                        TextBoundaries.rangeEnd(text, offset)
                    )
                }

                else -> range = (selectionLayout.textLayout as androidx.compose.ui.text.c).l(offset)
            }
            // It takes the high 32 bits when exactly one of isStart and crossed is true, otherwise
            // the low 32 bits. An uncrossed start handle therefore takes the high half, and a
            // crossed one takes the low half.
            return selectionLayout.positionAt(
                if (isStart xor crossed) (range shr 32).toInt() else (range and 0xffffffffL).toInt()
            )
        }

        // The result pairs the given offset with the layout's value for that offset; the incoming
        // position contributes nothing.
        @JvmStatic
        fun createPosition(
            position: Position,
            selectionLayout: SelectionLayout,
            offset: Int
        ): Position {
            return Position(
                offset,
                (selectionLayout.textLayout as androidx.compose.ui.text.c).a(
                    offset
                )
            )
        }

        // It tries an exact name match first, then the same name wrapped in backticks, and returns
        // -1 if neither is found. For example, "id" is tried as "id" and then as "`id`". On
        // duplicate names the first matching column wins.
        @JvmStatic
        fun getColumnIndex(statement: SQLiteStatement, name: String?): Int {
            val columnCount: Int = statement.getColumnCount()
            var index = 0
            while (true) {
                if (index >= columnCount) {
                    index = -1
                    break
                }
                if (name == statement.getColumnName(index)) {
                    break
                }
                index++
            }
            if (index >= 0) {
                return index
            }
            // Retry with the name quoted in backticks.
            val quotedName: String = "`" + name + "`"
            val quotedColumnCount: Int = statement.getColumnCount()
            var quotedIndex = 0
            while (true) {
                if (quotedIndex >= quotedColumnCount) {
                    quotedIndex = -1
                    break
                }
                if (quotedName == statement.getColumnName(quotedIndex)) {
                    break
                }
                quotedIndex++
            }
            return if (quotedIndex >= 0) {
                quotedIndex
            } else -1
        }

        // r() packs two float bit patterns into one long. The high 32 bits are read for the
        // horizontal orientation and the low 32 bits otherwise, each turned back into a float with
        // intBitsToFloat.
        @JvmStatic
        fun getOffsetFromStart(pagerState: androidx.compose.foundation.pager.d): Float {
            return if (pagerState.n().e === f22.Horizontal) {
                java.lang.Float.intBitsToFloat((pagerState.r() shr 32).toInt())
            } else {
                java.lang.Float.intBitsToFloat((pagerState.r() and 0xffffffffL).toInt())
            }
        }

        @JvmStatic
        fun areEqual(first: Long, second: Long): Boolean {
            return first == second
        }

        // Printable ASCII passes through unchanged, the listed control and quote bytes get C-style
        // escapes, and every other byte becomes a three-digit octal escape. Example: byte 1 yields
        // "\001", and byte -1 (0xFF) yields "\377", because only the low 8 bits reach the digits.
        @JvmStatic
        fun escapeBytes(
            byteSequence: ByteSequence
        ): String {
            val sb = StringBuilder(byteSequence.size())
            for (i in 0 until byteSequence.size()) {
                val value: Byte = byteSequence.byteAt(i)
                when (value.toInt()) {
                    7 -> sb.append("\\a")
                    8 -> sb.append("\\b")
                    9 -> sb.append("\\t")
                    10 -> sb.append("\\n")
                    11 -> sb.append("\\v")
                    12 -> sb.append("\\f")
                    13 -> sb.append("\\r")
                    34 -> sb.append("\\\"")
                    39 -> sb.append("\\'")
                    92 -> sb.append("\\\\")
                    else -> {
                        if (value < 32 || value > 126) {
                            // Octal escape for non-printable bytes.
                            sb.append('\\')
                            sb.append((((value.toInt() ushr 6) and 3) + 48).toChar())
                            sb.append((((value.toInt() ushr 3) and 7) + 48).toChar())
                            sb.append((((value.toInt() and 7) + 48)).toChar())
                        } else {
                            sb.append(value.toInt().toChar())
                        }
                    }
                }
            }
            return sb.toString()
        }

        @JvmStatic
        suspend fun sendDefaults(runner: StatementRunner, command: String) {
            runner.execute(command, StatementStep(25.toByte()))
        }

        // It counts right shifts until the value reaches zero, so zero and negative inputs return
        // 0. Example: 5 (binary 101) shifts three times and returns 3.
        @JvmStatic
        fun bitLength(value: Int): Int {
            var i = value
            var length = 0
            while (i > 0) {
                length++
                i = i ushr 1
            }
            return length
        }

        // When s() is true, -density stands in for the measured offset. A positive offset returns
        // the reversed flag, and zero or a negative offset returns its negation.
        @JvmStatic
        fun shouldScrollBack(
            pagerState: androidx.compose.foundation.pager.d,
            density: Float
        ): Boolean {
            val reversed: Boolean = pagerState.n().h_2
            val offsetFromStart: Float = if (pagerState.s()) {
                -density
            } else {
                getOffsetFromStart(pagerState)
            }
            return if (offsetFromStart > 0.0f) reversed else !reversed
        }

        // The vendor string and each comment are length-prefixed by an unsigned 32-bit count, and
        // every length is checked against the bytes left before anything is read.
        @JvmStatic
        @Throws(w52::class)
        fun readComments(
            parsableBitArray: BitReader,
            checkHeader: Boolean,
            expectFramingBit: Boolean
        ): VorbisComments {
            if (checkHeader) {
                checkVorbisHeader(3, parsableBitArray, false)
            }
            // Vendor string, skipped.
            val vendorLength: Long = parsableBitArray.readUnsignedInt()
            if (vendorLength > parsableBitArray.bytesLeft()) {
                throw w52.a(null, "vendor length exceeds remaining data: $vendorLength")
            }
            parsableBitArray.readString(vendorLength.toInt(), StandardCharsets.UTF_8)
            val count: Long = parsableBitArray.readUnsignedInt()
            // Every comment starts with a 4-byte length field.
            if (count > parsableBitArray.bytesLeft() / 4) {
                throw w52.a(null, "comment count exceeds remaining data: $count")
            }
            val comments = arrayOfNulls<String>(count.toInt())
            var index = 0
            while (index < count) {
                val commentLength: Long = parsableBitArray.readUnsignedInt()
                if (commentLength > parsableBitArray.bytesLeft()) {
                    throw w52.a(null, "comment length exceeds remaining data: $commentLength")
                }
                comments[index] = parsableBitArray.readString(
                    commentLength.toInt(),
                    StandardCharsets.UTF_8
                )
                index++
            }
            // When a framing bit is expected, the low bit of the next byte must be set; otherwise
            // the method fails with w52.
            if (!expectFramingBit || (parsableBitArray.readUnsignedByte() and 1) != 0) {
                return VorbisComments(comments, 5.toByte())
            }
            throw w52.a(
                null,
                "framing bit expected to be set"
            )
        }

        // It resets the size fields to their unset sentinels: -3.4028235E38f, the most negative
        // float, for sizeValue and Int.MIN_VALUE for sizeMode. It then strips matching spans from
        // the text.
        @JvmStatic
        fun resetSpannable(state: SpannableState) {
            state.sizeValue = -3.4028235E38f
            state.sizeMode = kotlin.Int.Companion.MIN_VALUE
            val text: CharSequence? = state.text
            if (text is Spanned) {
                // A read-only Spanned is copied into a SpannableString so its spans can be
                // removed. The cached text is dropped because it no longer matches.
                if (text !is Spannable) {
                    state.text = SpannableString.valueOf(text)
                    state.textCache = null
                }
                removeSpansMatching(
                    Preconditions.checkNotNull(
                        state.text
                    ) as Spannable,
                    SpanFilter(14.toByte())
                )
            }
        }

        @JvmStatic
        fun removeSpansMatching(spannable: Spannable, predicate: Predicate<Any?>) {
            val length: Int = spannable.length
            // The spans are fetched as an array before any are removed, so removing spans during
            // the loop does not disturb the iteration.
            for (span: Any in spannable.getSpans(0, length, Any::class.java)) {
                if (predicate.apply(span)) {
                    spannable.removeSpan(span)
                }
            }
        }

        // The most negative float marks an unset value and passes straight through. Mode 0 scales
        // by modeZeroBase, mode 1 by modeOneBase, and mode 2 returns the value as is; any other
        // mode yields the unset marker. Example: mode 0, value 1.5 and modeZeroBase 16 give 24.0.
        @JvmStatic
        fun scaleByMode(mode: Int, value: Float, modeOneBase: Int, modeZeroBase: Int): Float {
            val factor: Int
            if (value == -3.4028235E38f) {
                return -3.4028235E38f
            }
            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 2) {
                        return -3.4028235E38f
                    }
                    return value
                }
                factor = modeOneBase
            } else {
                factor = modeZeroBase
            }
            return value * factor
        }

        // The index is relative to the start of the top frame, which is valueCount minus that
        // frame's size. Example: valueCount 10 and a top frame of size 3 put index 1 at slot 8. At
        // least one frame must exist.
        @JvmStatic
        fun setStackValue(stack: ValueStack, index: Int, value: Any?) {
            stack.values[stack.valueCount - stack.frames[stack.frameCount - 1].size + index] = value
        }

        // It writes two values relative to the top frame, computing the frame start only once.
        @JvmStatic
        fun setStackValues(stack: ValueStack, index: Int, value: Any?, otherIndex: Int, otherValue: Any?) {
            val frameStart = stack.valueCount - stack.frames[stack.frameCount - 1].size
            val values = stack.values
            values[index + frameStart] = value
            values[frameStart + otherIndex] = otherValue
        }

        // The block starts undispatched in this frame. A DispatchFailure fails the frame and
        // rethrows its cause, while any other throwable becomes a failed result that goes through
        // normal completion.
        @JvmStatic
        fun runAndCollect(
            frame: CoroutineFrame, propagateOwnTimeout: Boolean, receiver: Any?,
            block: suspend Any?.() -> Any?
        ): Any? {
            var result: Any?
            try {
                result = block.startCoroutineUninterceptedOrReturn(receiver, frame)
            } catch (failure: DispatchFailure) {
                val cause: Throwable = failure.failureCause
                frame.failWith(FailureResult(cause, false))
                throw cause
            } catch (error: Throwable) {
                result = FailureResult(error, false)
            }
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            // If completion has to wait, for example for children, the caller sees suspension
            // rather than a value.
            val state = frame.tryComplete(result)
            if (state === CompletionStates.COMPLETING_WAITING) {
                return COROUTINE_SUSPENDED
            }
            frame.afterCompletion()
            // A timeout raised by this frame is not propagated when propagateOwnTimeout is false.
            // Any other failure, or any failure when the flag is set, rethrows the final state's
            // cause.
            if (state is FailureResult) {
                if (!propagateOwnTimeout) {
                    val cause: Throwable = state.cause
                    // A timeout raised by this frame itself yields the block's own result.
                    if (cause is TimeoutFailure) {
                        if (cause.source === frame) {
                            if (result is FailureResult) {
                                throw result.cause
                            }
                            return result
                        }
                    }
                }
                throw state.cause
            }
            return CompletionStates.unbox(state)
        }

        /** Removes every occurrence of the current maximum from the heap and returns it. */
        @JvmStatic
        fun drainHeap(intHeap: IntHeap): Int {
            // The heap must be non-empty, since slot 0 is read first.
            val top = intHeap.get(0)
            do {
                if (intHeap.size != 0 && intHeap.get(0) == top) {
                    // The last element replaces the root and is then sifted down. The loop stops
                    // at size/2 because only those slots have a left child.
                    intHeap.set(0, intHeap.last())
                    intHeap.removeAt(intHeap.size - 1)
                    val size = intHeap.size
                    val half = size ushr 1
                    var index = 0
                    while (index < half) {
                        val current = intHeap.get(index)
                        // The children of slot i are at 2i+1 and 2i+2. Here right = (i+1)*2, so
                        // for i = 1, left is 3 and right is 4.
                        val right = (index + 1) shl 1
                        val left = right - 1
                        val leftValue = intHeap.get(left)
                        // The larger child is swapped up only if it exceeds the current value,
                        // which preserves the max-heap order.
                        if (right < size && intHeap.get(right) > leftValue) {
                            val rightValue = intHeap.get(right)
                            if (rightValue > current) {
                                intHeap.set(index, rightValue)
                                intHeap.set(right, current)
                                index = right
                            } else {
                                break
                            }
                        } else if (leftValue > current) {
                            intHeap.set(index, leftValue)
                            intHeap.set(left, current)
                            index = left
                        } else {
                            break
                        }
                    }
                } else {
                    return top
                }
            } while (true)
        }

        // These conversions copy the four edges; fromRect widens the integer edges to floats.
        @JvmStatic
        fun toRect(intRect: IntRect): Rect {
            return Rect(intRect.left, intRect.top, intRect.right, intRect.bottom)
        }

        @JvmStatic
        fun toRectF(rect: FloatRect): RectF {
            return RectF(rect.left, rect.top, rect.right, rect.bottom)
        }

        @JvmStatic
        fun fromRect(rect: Rect): FloatRect {
            return FloatRect(
                rect.left.toFloat(),
                rect.top.toFloat(),
                rect.right.toFloat(),
                rect.bottom.toFloat()
            )
        }

        @JvmStatic
        fun fromRectF(rectF: RectF): FloatRect {
            return FloatRect(
                rectF.left,
                rectF.top,
                rectF.right,
                rectF.bottom
            )
        }

        // It always throws, so it can back a constructor that must never succeed.
        @JvmStatic
        fun preventInstantiation() {
            throw UnsupportedOperationException()
        }

        /** Adds [value] to the max-heap unless it already sits at its first or last slot. */
        @JvmStatic
        fun heapInsert(intHeap: IntHeap, value: Int) {
            // The value is skipped if it already sits at the root or the last slot. Duplicates
            // elsewhere in the heap are still added.
            if (intHeap.size == 0 || intHeap.get(0) != value && intHeap.get(intHeap.size - 1) != value) {
                var index: Int = intHeap.size
                intHeap.add(value)
                // This is a sift-up: parent slots are shifted down until one holds a value at
                // least as large, and the value is written once at the final slot. The parent of
                // slot 4 is ((4+1)>>>1)-1 = 1.
                while (index > 0) {
                    val parent = (((index + 1) ushr 1) - 1)
                    val parentValue = intHeap.get(parent)
                    if (value <= parentValue) {
                        break
                    }
                    intHeap.set(index, parentValue)
                    index = parent
                }
                intHeap.set(index, value)
            }
        }

        /**
         * Reads an ogg vorbis header packet start of the specified `headerType` from `reader`.
         *
         * @param headerType The expected header type.
         * @param reader A [BitReader] whose data begins with the header packet.
         * @param silent Whether a mismatch should be reported by returning `false` rather than
         * throwing an exception.
         * @return Whether the header matched.
         * @throws w52 If the header is too short or does not match, and `silent` is false.
         */
        @JvmStatic
        @Throws(w52::class)
        fun checkVorbisHeader(
            headerType: Int,
            reader: BitReader,
            silent: Boolean
        ): Boolean {
            // Seven bytes are needed: one type byte plus six identifying bytes. Bytes read before
            // a mismatch stay consumed.
            if (reader.bytesLeft() < 7) {
                if (!silent) {
                    throw w52.a(
                        null,
                        "too short header: " + reader.bytesLeft()
                    )
                }
                return false
            }
            if (reader.readUnsignedByte() != headerType) {
                if (!silent) {
                    throw w52.a(
                        null, "expected header type "
                                + java.lang.Integer.toHexString(headerType)
                    )
                }
                return false
            }
            if (reader.readUnsignedByte() != 118
                || reader.readUnsignedByte() != 111
                || reader.readUnsignedByte() != 114
                || reader.readUnsignedByte() != 98
                || reader.readUnsignedByte() != 105
                || reader.readUnsignedByte() != 115
            ) {
                if (!silent) {
                    throw w52.a(null, "expected characters 'vorbis'")
                }
                return false
            }
            return true
        }
    }
}
