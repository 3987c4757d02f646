/*
 * Builds a CursorAnchorInfo from the text field state stored in its fields and sends it to the
 * InputMethodManager for the platform view. Callers first set the value, offset mapping, layout
 * result, cursor rectangle and bounds rectangle. updateCursorAnchorInfo returns early unless all
 * five are set and the input method is active for the view. Each update resets one shared builder
 * and sets the screen matrix and selection. It then adds, as the flags allow, the insertion
 * marker, composing-text character bounds, editor bounds on API 33 and up, and visible lines on
 * API 34 and up. After sending, it clears updatePending.
 */
package unnamed;

import android.graphics.Matrix;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.InputMethodManager;

public final class CursorAnchorInfoUpdater {

    public final Object lock;

    // Properties for CursorAnchorInfo
    public final TextFieldState owner;
    public final PlatformContext platformContext;
    public final Matrix matrix;
    public final float[] matrixValues;
    /**
     * The five object fields start null, and any one still null makes the update return without
     * sending.
     */
    public TextFieldValue textFieldValue;
    public OffsetMapping offsetMapping;
    public androidx.compose.ui.text.c textLayoutResult;
    public BoundingBox cursorRect;
    public BoundingBox boundsRect;
    /**
     * These four flags choose which optional parts are added to the builder.
     */
    public boolean showInsertionMarker;
    public boolean includeVisibleLines;
    public boolean includeEditorBounds;
    public boolean showComposingText;
    /**
     * Cleared only after a successful send; an early return leaves it unchanged.
     */
    public boolean updatePending;
    public boolean isDirty;
    /**
     * One builder is reused for every update and reset first, so nothing from an earlier call
     * carries over.
     */
    public final CursorAnchorInfo.Builder anchorInfoBuilder;
    public CursorAnchorInfoUpdater(TextFieldState owner, PlatformContext platformContext) {
        this.owner = owner;
        this.platformContext = platformContext;
        lock = new Object();
        anchorInfoBuilder = new CursorAnchorInfo.Builder();
        matrixValues = MatrixUtils.create();
        matrix = new Matrix();
    }

    public final void updateCursorAnchorInfo() {
        InputMethodManager imm = platformContext.getInputMethodManager();
        View view = (View) platformContext.view;
        // An inactive input method for the view also skips the update.
        if (!imm.isActive(view)
                || this.textFieldValue == null
                || this.offsetMapping == null
                || this.textLayoutResult == null
                || this.cursorRect == null
                || this.boundsRect == null) {
            return;
        }

        float[] matrixValues = this.matrixValues;
        // The values are reset before the transform is applied; with no coordinates, or detached
        // ones, only the translation below changes them.
        MatrixUtils.reset(matrixValues);
        CoordinatesHolder coordinatesHolder = (CoordinatesHolder) owner.layoutState.coordinates.getValue();
        if (coordinatesHolder != null) {
            if (!coordinatesHolder.isAttached()) {
                coordinatesHolder = null;
            }
            if (coordinatesHolder != null) {
                coordinatesHolder.transformToScreen(matrixValues);
            }
        }
        final BoundingBox innerTextFieldBounds = this.boundsRect;
        innerTextFieldBounds.getClass();
        // The translation uses the negated left and top of boundsRect and is applied after any
        // screen transform written above.
        float translateX = -innerTextFieldBounds.left;
        final BoundingBox innerTextFieldBounds2 = this.boundsRect;
        innerTextFieldBounds2.getClass();
        MatrixUtils.translate(matrixValues, translateX, -innerTextFieldBounds2.top);

        Matrix matrix = this.matrix;
        // The float values are copied into the reused android Matrix passed to the builder.
        MatrixHelper.setFrom(matrix, matrixValues);

        TextFieldValue textFieldValue = this.textFieldValue;
        textFieldValue.getClass();
        int selectionStart = TextRange.start(textFieldValue.selection);
        TextFieldValue textFieldValue2 = this.textFieldValue;
        textFieldValue2.getClass();
        int selectionEnd = TextRange.end(textFieldValue2.selection);
        TextFieldValue textFieldValue3 = this.textFieldValue;
        textFieldValue3.getClass();
        TextRange composition = textFieldValue3.composition;

        OffsetMapping offsetMapping = this.offsetMapping;
        offsetMapping.getClass();
        androidx.compose.ui.text.c textLayoutResult = this.textLayoutResult;
        textLayoutResult.getClass();
        MultiParagraph multiParagraph = textLayoutResult.b_3;
        final BoundingBox cursorRect = this.cursorRect;
        cursorRect.getClass();
        float cursorBottom = cursorRect.bottom;
        float cursorTop = cursorRect.top;
        final BoundingBox innerTextFieldBounds3 = this.boundsRect;
        innerTextFieldBounds3.getClass();
        boolean showInsertionMarker = this.showInsertionMarker;
        boolean showComposingText = this.showComposingText;
        boolean includeEditorBounds = this.includeEditorBounds;
        boolean includeVisibleLines = this.includeVisibleLines;
        CursorAnchorInfo.Builder anchorInfoBuilder = this.anchorInfoBuilder;
        int compStart;
        int compEnd;
        anchorInfoBuilder.reset();
        anchorInfoBuilder.setMatrix(matrix);
        anchorInfoBuilder.setSelectionRange(selectionStart, selectionEnd);

        // A negative selection start, or the marker flag being off, adds no insertion marker; the
        // offset is mapped to transformed text before layout lookups.
        if (showInsertionMarker && selectionStart >= 0) {
            int originalOffset = selectionStart;
            int offset = offsetMapping.originalToTransformed(originalOffset);
            BoundingBox bounds = textLayoutResult.c(offset);
            // The x position is computed by kotlin.ranges.d.g from bounds.left, 0, and the upper
            // 32 bits of the long returned by k().
            float insertionMarkerX = kotlin.ranges.d.g(
                        bounds.left, 0.0f, (int) (textLayoutResult.k() >> 32));
            boolean isTopVisible = HitTest.contains(cursorRect, insertionMarkerX, bounds.top);
            boolean isBottomVisible = HitTest.contains(cursorRect, insertionMarkerX, bounds.bottom);
            boolean isRtl = textLayoutResult.a(offset) == ResolvedTextDirection.Rtl;
            int flags = 0;
            // If one end of the marker lies in cursorRect and the other does not, both the visible
            // and invisible flags are set.
            if (isTopVisible || isBottomVisible) {
                flags |= CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION;
            }
            if (!isTopVisible || !isBottomVisible) {
                flags |= CursorAnchorInfo.FLAG_HAS_INVISIBLE_REGION;
            }
            if (isRtl) {
                flags |= CursorAnchorInfo.FLAG_IS_RTL;
            }
            float markerBottom = bounds.bottom;
            // The marker bottom is passed as both baseline and bottom.
            anchorInfoBuilder.setInsertionMarkerLocation(
                    insertionMarkerX,
                    bounds.top, markerBottom,
                    markerBottom, flags);
        }
        int compositionStart;
        int compositionEnd;
        if (showComposingText) {
            // With no composition, both ends stay -1, the range check below fails, and no
            // composing text is added.
            int originalStart = -1;
            int originalEnd = -1;
            if (composition != null) {

                compositionStart = TextRange.start(composition.packed);
                compositionEnd = TextRange.end(composition.packed);
                originalStart = compositionStart;
                originalEnd = compositionEnd;
            }
            int compositionInCursorAnchorInfoStart = originalStart;
            int compositionInCursorAnchorInfoEnd = originalEnd;

            // Only a non-empty range starting at zero or above is reported.
            if (compositionInCursorAnchorInfoStart >= 0
                    && compositionInCursorAnchorInfoStart < compositionInCursorAnchorInfoEnd) {
                compStart = compositionInCursorAnchorInfoStart;
                compEnd = compositionInCursorAnchorInfoEnd;
                anchorInfoBuilder.setComposingText(
                        compStart,
                        /* text = */ textFieldValue.annotatedString.text.subSequence(compStart, compEnd));
                int offsetStart = offsetMapping.originalToTransformed(compStart);
                int offsetEnd = offsetMapping.originalToTransformed(compEnd);

                // Four floats (left, top, right, bottom) are kept for each transformed offset;
                // offsets 3 to 5, for example, need 8 floats.
                float[] lineBounds = new float[(offsetEnd - offsetStart) * 4];
                multiParagraph.fillBoundingBoxes(OffsetRanges.of(offsetStart, offsetEnd), lineBounds);

                int originalOffset = compStart;
                while (originalOffset < compEnd) {
                    int offset = offsetMapping.originalToTransformed(originalOffset);

                    // The index is relative to offsetStart; with offsetStart 3, transformed offset
                    // 4 reads from index 4.
                    int boundsIndex = (offset - offsetStart) * 4;
                    float left = lineBounds[boundsIndex];
                    float top = lineBounds[boundsIndex + 1];
                    float right = lineBounds[boundsIndex + 2];
                    float bottom = lineBounds[boundsIndex + 3];

                    // Visible when the character bounds overlap the cursor rectangle
                    int flags = (cursorRect.left < right)
                                    & (left < cursorRect.right)
                                    & (cursorTop < bottom)
                                    & (top < cursorBottom)
                            ? CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION : 0;
                    // A character is also flagged invisible when its top-left or bottom-right
                    // corner lies outside cursorRect.
                    if (!HitTest.contains(cursorRect, left, top) || !HitTest.contains(cursorRect, right, bottom)) {
                        flags |= CursorAnchorInfo.FLAG_HAS_INVISIBLE_REGION;
                    }
                    if (textLayoutResult.a(offset) == ResolvedTextDirection.Rtl) {
                        flags |= CursorAnchorInfo.FLAG_IS_RTL;
                    }
                    // The bounds are reported under the original offset, not the transformed one.
                    anchorInfoBuilder.addCharacterBounds(originalOffset, left, top, right, bottom, flags);
                    originalOffset += 1;
                }
            }
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // Editor bounds use boundsRect and are added only on API 33 or later.
        if (sdkInt >= 33) {
            if (includeEditorBounds) {
                ApiHelper33.addEditorBounds(anchorInfoBuilder, innerTextFieldBounds3);
            }
        }
        if (sdkInt >= 34) {
            // Visible lines need API 34 or later, the flag, and a non-empty cursorRect.
            if (includeVisibleLines && !cursorRect.isEmpty()) {
                int lineCount = multiParagraph.lineCount;
                int maxLineIndex = kotlin.ranges.d.c(lineCount - 1, 0);
                // Line indexes are found at cursorTop and cursorBottom and passed with 0 and
                // maxLineIndex to kotlin.ranges.d.h.
                compStart = kotlin.ranges.d.h(multiParagraph.getLineForVerticalPosition(cursorTop), 0, maxLineIndex);
                compEnd = kotlin.ranges.d.h(multiParagraph.getLineForVerticalPosition(cursorBottom), 0, maxLineIndex);
                if (compStart <= compEnd) {
                    int i = compStart;
                    while (true) {
                        ApiHelper34.addVisibleLine(
                                    anchorInfoBuilder, textLayoutResult.f(i),
                                    multiParagraph.getLineTop(i), textLayoutResult.g(i), multiParagraph.getLineBottom(i));
                        if (i == compEnd) {
                            break;
                        }
                        ++i;
                    }
                }
            }
        }
        CursorAnchorInfo cursorAnchorInfo = anchorInfoBuilder.build();
        // The builder is rebuilt each time and sent for the same view checked at the start.
        platformContext.getInputMethodManager().updateCursorAnchorInfo(view, cursorAnchorInfo);
        updatePending = false;
    }

}
