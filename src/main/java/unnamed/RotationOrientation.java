/*
 * Value type for a rotation of 0, 90, 180 or 270 degrees, checked when it is built; equality and
 * hashing depend only on that angle.
 */
package unnamed;

import com.google.common.base.Preconditions;

public final class RotationOrientation implements Transformation {
   public final int degrees;

   public RotationOrientation(int degrees) {
      // Any other angle, including negative values or 360, makes Guava's checkArgument throw
      // IllegalArgumentException.
      Preconditions.checkArgument(degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270, "Unsupported orientation");
      this.degrees = degrees;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof RotationOrientation)) {
         return false;
      }
      return this.degrees == ((RotationOrientation) obj).degrees;
   }

   @Override
   public final int hashCode() {
      // For 90 degrees this gives 90 + 527 = 617, so equal angles always give equal hashes.
      return Integer.hashCode(this.degrees) + 527;
   }

   @Override
   public final String toString() {
      return "Orientation= " + this.degrees;
   }
}
