/*
 * Decides whether an item fits on the current line of a wrapping layout, using sizes packed as two
 * ints in one long (high and low 32 bits). computeVisibility compares the item's packed size with
 * the remaining space. When the item must move on, it makes one recursive call for the next line,
 * with lineIndex advanced and the remaining high half reduced by crossAxisSize.
 */
package unnamed;

public final class SpanRangeCalculator {
   public final long constraints;
   public final int crossAxisSize;
   public final int mainAxisSize;
   public final int sizeLimit;
   public final OverflowPolicy policy;
   public final int spacing;

   public SpanRangeCalculator(int sizeLimit, OverflowPolicy policy, long constraints, int mainAxisSize, int crossAxisSize, int spacing) {
      this.sizeLimit = sizeLimit;
      this.policy = policy;
      this.constraints = constraints;
      this.mainAxisSize = mainAxisSize;
      this.crossAxisSize = crossAxisSize;
      this.spacing = spacing;
   }

   public final ItemHandle createItemHandle(FitResult result, boolean isHorizontal, int itemCross, int itemMain, int index, int offset) {
      if (result.fits) {
         this.policy.getClass();
      }
      return null;
   }
   
   public final FitResult computeVisibility(boolean isHorizontal, int itemIndex, long itemSize, PackedSize remaining, int lineIndex, int lineStart, int extraSpace, boolean isNested, boolean isLast) {
        int nextLineStart = lineStart + extraSpace;
        // With no remaining size there is nothing to compare, so both flags are true.
        if (remaining == null) {
            return new FitResult(true, true);
        }
        long remainingSize = remaining.value;
        this.policy.getClass();
        // Needs lineIndex below mainAxisSize and the item's low half at least the remaining low
        // half: item 100 against remaining 80 gives 20 ≥ 0 and passes. Otherwise both flags are
        // true.
        if (lineIndex < this.mainAxisSize && ((int) (itemSize & 4294967295L)) - ((int) (4294967295L & remainingSize)) >= 0) {
            // Index 0 never enters here. Later items enter once itemIndex reaches sizeLimit or the
            // item's high half is below the remaining high half.
            if (itemIndex != 0 && (itemIndex >= this.sizeLimit || ((int) (itemSize >> 32)) - ((int) (remainingSize >> 32)) < 0)) {
                // Recursive calls pass itemIndex 0 and isNested true, so they never recurse
                // further.
                if (isNested) {
                    return new FitResult(true, true);
                }
                // The next line's high half is the max width from constraints. Its low half is cut
                // by spacing and extraSpace, e.g. 100 - 8 - 4 = 88.
                long nextSize = PackedSize.pack(ConstraintHelper.maxWidth(this.constraints), ((int) (itemSize & 4294967295L)) - this.spacing - extraSpace);
                // Only the high half shrinks, by crossAxisSize; the low half carries over
                // unchanged.
                long nextRemaining = PackedSize.pack(((int) (remainingSize >> 32)) - this.crossAxisSize, (int) (4294967295L & remainingSize));
                FitResult nextLineFit = computeVisibility(isHorizontal, 0, nextSize, new PackedSize(nextRemaining), lineIndex + 1, nextLineStart, 0, true, false);
                // The first flag is always true here; the second copies the next line's fits flag.
                return new FitResult(true, nextLineFit.fits);
            }
            return new FitResult(false, false);
        }
        return new FitResult(true, true);
    }
}
