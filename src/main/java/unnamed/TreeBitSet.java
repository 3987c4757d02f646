/*
 * type sets the behaviour. Type 0 is a chained bit set: bits holds indices 0–63 and child is the
 * next TreeBitSet, holding 64 onward. Type 1 holds a list child, type 2 forwards DispatchTarget
 * calls to a ListenerState's executor, and type 3 keeps a packed offset and a ScrollAxis. Bit
 * methods recurse down the chain, subtracting 64 per link, and each method casts child to its own
 * mode's type.
 */
package unnamed;

import com.google.common.collect.ImmutableList;

/**
 * A chain of 64-bit words used as a growable bit set. Depending on {@link #type} the same class
 * also forwards events to a {@link ListenerState} or tracks a drag offset along a {@link ScrollAxis}.
 */
public final class TreeBitSet implements DispatchTarget {
  public byte type;
  public long bits;
  public Object child;

  public TreeBitSet() {
    type = 0;
    bits = 0;
  }

  public TreeBitSet(long bits, ImmutableList child) {
    type = 1;
    this.bits = bits;
    this.child = child;
  }

  /**
   * getBit, insertBit and removeBit also call this for high indices, so even reading a high index
   * adds links.
   */
  public final void ensureChild() {
    if (((TreeBitSet) child) == null)
      child = new TreeBitSet();
  }

  /**
   * Index 130 recurses twice, 130 - 64 = 66 and then 2, and sets bit 2 in the grandchild.
   */
  public final void setBit(int i) {
    if (i >= 64) {
      ensureChild();
      ((TreeBitSet) child).setBit(i - 64);
    } else {
      bits |= (1L << i);
    }
  }

  /**
   * Zeroes every word but keeps all links allocated.
   */
  public final void clearAll() {
    bits = 0;
    if (((TreeBitSet) child) != null)
      ((TreeBitSet) child).clearAll();
  }

  /**
   * Never allocates, since a missing link holds no set bits.
   */
  public final void clearBit(int i) {
    if (i >= 64) {
      if (((TreeBitSet) child) != null)
        ((TreeBitSet) child).clearBit(i - 64);
    } else {
      bits &= ~(1L << i);
    }
  }

  public final boolean getBit(int i) {
    if (i >= 64) {
       ensureChild();
        return ((TreeBitSet) child).getBit(i - 64);
    } else {
      return (bits & (1L << i)) != 0;
    }
  }

  public final void insertBit(int i, boolean value) {
    if (i >= 64) {
      ensureChild();
      ((TreeBitSet) child).insertBit(i - 64, value);
      return;
    }

    // The top bit is shifted out of this word and carried into the next one.
    boolean shifted = (bits & 0x8000000000000000L) != 0;

    // Bits below i stay put; bits at i and above move up one. For i = 2 and 0b1011, mask is 0b11
    // and rhs is 0b10000, giving 0b10011 before bit 2 is written.
    long mask = (1L << i) - 1;
    long rhs = (bits & ~mask) << 1;
    bits = (bits & mask) | rhs;
    if (value) {
      setBit(i);
    } else {
      clearBit(i);
    }

    // A carried zero into an absent child is dropped. Otherwise the carry goes in at the child's
    // index 0 and pushes the child's bits up in turn.
    if (!shifted && ((TreeBitSet) child) == null) {
      return;
    }

    ensureChild();
    ((TreeBitSet) child).insertBit(0, shifted);
  }

  public final boolean removeBit(int i) {
       if (i >= 64) {
      ensureChild();
      return ((TreeBitSet) child).removeBit(i - 64);
       }
    long mask = 1L << i;
    boolean shifted = (bits & mask) != 0;
    bits &= ~(mask);

    long lhs = mask - 1;
    // Bit i was already cleared, so rotation brings a zero into bit 63. For i = 1 and 0b1110, the
    // result is 0b0110.
    bits = (bits & lhs) | Long.rotateRight(bits & ~lhs, 1);

    // The child's bit 0 fills bit 63, then is removed from the child, so the whole chain shifts
    // down one.
    if (((TreeBitSet) child) != null) {
      if (((TreeBitSet) child).getBit(0)) {
        setBit(63);
      }
      ((TreeBitSet) child).removeBit(0);
    }
    // Returns the value the removed bit had.
    return shifted;
  }

  /**
   * Counts set bits below i across the chain. i = 70 with a full first word gives 64 plus the
   * child's count below 6.
   */
  public final int countBitsBefore(int i) {
    if (((TreeBitSet) child) == null) {
      return (i < 64) ? Long.bitCount(bits & ((1L << i) - 1)) : Long.bitCount(bits);
    } else {
      return (i < 64)
          ? Long.bitCount(bits & ((1L << i) - 1))
          : Long.bitCount(bits) + ((TreeBitSet) child).countBitsBefore(i - 64);
    }
  }

  @Override
  public final String toString() {
    switch (type) {
      case 0:
        if (((TreeBitSet) child) == null) {
          return Long.toBinaryString(bits);
        } else {
          // Child words print first, joined by "xx", so higher indices are on the left;
          // toBinaryString drops each word's leading zeros.
          return ((TreeBitSet) child).toString() + "xx" + Long.toBinaryString(bits);
        }
      default:
        return super.toString();
    }
  }

  public TreeBitSet(ListenerState listener) {
    type = 2;
    this.child = listener;
  }

  /**
   * Each dispatch method queues a task on the listener's executor and returns without waiting for
   * it.
   */
  @Override
  public final void dispatchEvent(DispatchedEvent event) {
    ((ListenerState) child).executor.execute(new n92(this, event, (byte) 5));
  }

  @Override
  public final void dispatchRange(int start, int end) {
    ((ListenerState) child).executor.execute(new wt1(this, start, end, (byte) 1));
  }

  /**
   * bits is stored before the task is queued, so it holds the new word even before the executor
   * runs.
   */
  @Override
  public final void setWord(long word, boolean resolveTouch) {
    if (word == 0L) ((ListenerState) child).zeroWordSeen = true;
    bits = word;
    ((ListenerState) child).executor.execute(new xt1(this, word, resolveTouch, (byte) 1));
  }

  @Override
  public final void dispatchScroll(float delta) {

    ((ListenerState) child).executor.execute(new yt1(this, delta, (byte) 1));
  }

  @Override
  public final void dispatchReset() {
    ((ListenerState) child).executor.execute(new cx1(this, (byte) 9));
  }

  public final long computeFlingOffset(long velocity, long origin, float threshold) {
    long delta = androidx.compose.ui.geometry.b.e(velocity, origin);
    bits = (androidx.compose.ui.geometry.b.f(bits, delta));
    float scrollLen = (((ScrollAxis) child) == null)
        ? androidx.compose.ui.geometry.b.d(bits)
        : Math.abs(axisValue(bits));
    // The negated comparison also sends a NaN length to the early return.
    if (!(scrollLen >= threshold)) {
      return androidx.compose.ui.geometry.b.d;
    }
    if (((ScrollAxis) child) == null) {
      long offset = bits;
      float length = androidx.compose.ui.geometry.b.d(offset);
      // Unit direction: packed x (high 32 bits) and y (low 32 bits) floats divided by the length.
      float unitX = Float.intBitsToFloat((int) (offset >> 32)) / length;
      float unitY = Float.intBitsToFloat((int) (offset & 0xFFFFFFFFL)) / length;
      long overshoot = androidx.compose.ui.geometry.b.g(threshold,
          androidx.compose.ui.geometry.b.a((long) Float.floatToRawIntBits(unitX) << 32
              | Float.floatToRawIntBits(unitY) & 0xFFFFFFFFL));
      return androidx.compose.ui.geometry.b.e(bits, overshoot);
    }

    // The main-axis value moves toward zero by threshold: 30 with threshold 10 gives 20, and -30
    // gives -20.
    float mainAxisValue = axisValue(bits) - Math.signum(axisValue(bits)) * threshold;
    // Value on the cross axis, which is kept unchanged.
    float crossAxisValue = Float.intBitsToFloat((int) (((ScrollAxis) child) == ScrollAxis.Horizontal
        ? bits & 0xFFFFFFFFL
        : bits >> 32));
    // Horizontal puts the main axis in the high 32 bits and vertical in the low bits, matching
    // axisValue.
    if (((ScrollAxis) child) == ScrollAxis.Horizontal) {
      return androidx.compose.ui.geometry.b.a((long) Float.floatToRawIntBits(mainAxisValue) << 32
          | Float.floatToRawIntBits(crossAxisValue) & 0xFFFFFFFFL);
    }
    return androidx.compose.ui.geometry.b.a((long) Float.floatToRawIntBits(crossAxisValue) << 32
        | Float.floatToRawIntBits(mainAxisValue) & 0xFFFFFFFFL);
  }

  public final float axisValue(long bits) {
    // High 32 bits for Horizontal, low 32 bits for any other axis, including null.
    return Float.intBitsToFloat((int) ((((ScrollAxis) child) == ScrollAxis.Horizontal ? (bits >> 32) : (bits & 0xFFFFFFFFL))));
  }

  public TreeBitSet(ScrollAxis direction) {
    // Sets type 3 here as well, after the delegated constructor has set it.
    this(androidx.compose.ui.geometry.b.b, direction);
    type = 3;
  }

  public TreeBitSet(long bits, ScrollAxis direction) {
    type = 3;
    this.bits = bits;
    child = direction;
  }
}
