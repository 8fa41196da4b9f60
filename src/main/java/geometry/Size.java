/*
 * Width and height stored in one long, with width's float bits in the high 32 bits and height's in
 * the low 32, the same layout Offset uses. Static accessors decode the halves and throw for the
 * Unspecified value. toString prints Size.Unspecified for that value instead of failing. The Size
 * wrapper compares and hashes the raw bits.
 */
package geometry;

import util.FloatFormatter;

import kotlinx.coroutines.a0_2;

public final class Size {
    public static final Companion COMPANION = new Companion();
    /**
     * Unspecified is built from NaN, NaN through a0_2.j; the accessors recognise it only by this
     * exact bit pattern.
     */
    public static final long Unspecified = a0_2.j(Float.NaN, Float.NaN);
    public static final long Zero = a0_2.j(0.0f, 0.0f);
    public final long packedValue;

    public Size(long j) {
        this.packedValue = j;
    }

    public static final boolean isEqual(long p0, long p1) {
        return p0 == p1;
    }

    public static final float getHeight(long packedValue) {
        if (packedValue != Unspecified) {
            // Height sits in the low half, so it is masked, while width below is shifted down from
            // the high half.
            return Float.intBitsToFloat((int) (packedValue & 4294967295L));
        }
        throw new IllegalStateException("Size is unspecified".toString());
    }

    public static final float getWidth(long packedValue) {
        if (packedValue != Unspecified) {
            return Float.intBitsToFloat((int) (packedValue >> 32));
        }
        throw new IllegalStateException("Size is unspecified".toString());
    }

    public static final float getMinDimension(long packedValue) {
        // Absolute values make a negative dimension count by its size: width -8 and height 5 give
        // 5.
        return Math.min(Math.abs(getWidth(packedValue)), Math.abs(getHeight(packedValue)));
    }

    public static String toString_impl(long packedValue) {
        if (packedValue != Unspecified) {
            return "Size(" + FloatFormatter.format(getWidth(packedValue)) + ", " + FloatFormatter.format(getHeight(packedValue)) + ')';
        }
        return "Size.Unspecified";
    }

    public boolean equals(Object other) {
        long packedValue = this.packedValue;
        return (other instanceof Size) && packedValue == ((Size) other).packedValue;
    }

    public int hashCode() {
        long packedValue = this.packedValue;
        // Same high-XOR-low fold as Offset, so equal packed values always give equal hashes.
        return (int) (packedValue ^ (packedValue >>> 32));
    }

    public String toString() {
        return toString_impl(this.packedValue);
    }

    public static final class Companion {
    }
}
