/*
 * Static helpers for a corner radius packed into one long, with the x radius's float bits in the
 * high 32 bits and the y radius's in the low 32. Equality and hashing work on the raw long.
 */
package geometry;

import util.FloatFormatter;

import radius.CornerRadii;

public final class CornerRadius {
    public static final Companion COMPANION = new Companion();
    public static final long Zero = CornerRadii.of(0.0f, 0.0f);

    public static final boolean isEqual(long j, long j2) {
        return j == j2;
    }

    public static final float getX(long packedValue) {
        // Shifting right by 32 and casting to int keeps exactly the high half, which holds the x
        // bits.
        return Float.intBitsToFloat((int) (packedValue >> 32));
    }

    public static final float getY(long packedValue) {
        // The mask keeps only the low 32 bits, which hold the y bits.
        return Float.intBitsToFloat((int) (4294967295L & packedValue));
    }

    public static int hashCode_impl(long packedValue) {
        // Folds the high and low halves together with XOR to fit the 64-bit value into an int
        // hash.
        return (int) (packedValue ^ (packedValue >>> 32));
    }

    public static String toString_impl(long packedValue) {
        // Equal radii print as circular with one value; for example, x 4 and y 2 print as
        // elliptical with both values.
        if (getX(packedValue) == getY(packedValue)) {
            return "CornerRadius.circular(" + FloatFormatter.format(getX(packedValue)) + ')';
        }
        return "CornerRadius.elliptical(" + FloatFormatter.format(getX(packedValue)) + ", " + FloatFormatter.format(getY(packedValue)) + ')';
    }

    public static final class Companion {
    }
}
