/*
 * A 2D offset stored as one long: x's float bits are in the high 32 bits and y's in the low 32.
 * Static functions do the arithmetic on raw longs, and the Offset wrapper boxes one value for
 * equals, hashCode and toString. Arithmetic reads components through getX and getY and repacks
 * them with Offsets.of, so any operand equal to Unspecified throws IllegalStateException. Equality
 * compares bit patterns, not float values.
 */
package geometry;

import offsets.Offsets;

import util.FloatFormatter;

public final class Offset {
    public static final Companion COMPANION = new Companion();
    public static final long Infinite = Offsets.of(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    public static final long Unspecified = Offsets.of(Float.NaN, Float.NaN);
    public static final long Zero = Offsets.of(0.0f, 0.0f);
    public final long packedValue;

    public Offset(long j) {
        this.packedValue = j;
    }

    public static final long div(long j, float f) {
        // Dividing by zero raises no exception; it follows float rules, so (3,4)/0 gives
        // (Infinity, Infinity).
        return Offsets.of(getX(j) / f, getY(j) / f);
    }

    public static final boolean isEqual(long j, long j2) {
        // Comparing raw bits means 0.0 and -0.0 differ, while two identical NaN patterns count as
        // equal.
        return j == j2;
    }

    public static final float getDistance(long j) {
        // Euclidean length, with squares summed in float before the double square root: (3,4)
        // gives sqrt(9+16) = 5.
        return (float) Math.sqrt((getX(j) * getX(j)) + (getY(j) * getY(j)));
    }

    public static final float getX(long packedValue) {
        // Only the exact Unspecified bit pattern is rejected; Infinite, or a NaN with different
        // bits, is decoded normally.
        if (packedValue != Unspecified) {
            return Float.intBitsToFloat((int) (packedValue >> 32));
        }
        throw new IllegalStateException("Offset is unspecified".toString());
    }

    public static final float getY(long packedValue) {
        if (packedValue != Unspecified) {
            return Float.intBitsToFloat((int) (packedValue & 4294967295L));
        }
        throw new IllegalStateException("Offset is unspecified".toString());
    }

    public static int hashCode_impl(long packedValue) {
        return (int) (packedValue ^ (packedValue >>> 32));
    }

    public static final long minus(long j, long j2) {
        return Offsets.of(getX(j) - getX(j2), getY(j) - getY(j2));
    }

    public static final long plus(long j, long j2) {
        return Offsets.of(getX(j) + getX(j2), getY(j) + getY(j2));
    }

    public static final long times(long j, float f) {
        return Offsets.of(getX(j) * f, getY(j) * f);
    }

    public static String toString_impl(long packedValue) {
        // Unspecified is checked first so it prints as Offset.Unspecified instead of throwing from
        // getX.
        if (!Offsets.isSpecified(packedValue)) {
            return "Offset.Unspecified";
        }
        return "Offset(" + FloatFormatter.format(getX(packedValue)) + ", " + FloatFormatter.format(getY(packedValue)) + ')';
    }

    public boolean equals(Object other) {
        long packedValue = this.packedValue;
        // Equality matches the static isEqual, comparing bits, which keeps it consistent with
        // hashCode.
        return (other instanceof Offset) && packedValue == ((Offset) other).packedValue;
    }

    public int hashCode() {
        return hashCode_impl(this.packedValue);
    }

    public String toString() {
        return toString_impl(this.packedValue);
    }

    public static final class Companion {
    }
}
