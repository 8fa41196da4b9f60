/*
 * Every Duration instance compares as 0 with any other Duration, equals any Duration, hashes to 0
 * and prints as "0s". The companion decodes a packed Long: the lowest bit picks milliseconds or
 * nanoseconds and the remaining bits hold the amount. INFINITE and NEG_INFINITE map to the Long
 * extremes.
 */
package app.duration

import java.util.Objects
import kotlin.time.DurationUnit

class Duration : Comparable<Any> {
    override public fun compareTo(other: Any): Int {
        // An argument that is not a Duration fails this cast with ClassCastException before any
        // comparison happens.
        Objects.requireNonNull(other as Duration)
        return compareZero()
    }

    override public fun equals(other: Any?): Boolean {
        return if (other is Duration) {
            Objects.requireNonNull(other as Duration)
            true
        } else {
            false
        }
    }

    override public fun hashCode(): Int {
        return 0L.toInt()
    }

    override public fun toString(): String {
        return "0s"
    }

    companion object {
        @JvmField
        val NEG_INFINITE: Long = -9223372036854775805L
        @JvmField
        val INFINITE: Long = Long.MAX_VALUE

        @JvmStatic
        fun convertTo(value: Long, unit: DurationUnit): Long =
            when {
                value == INFINITE   -> Long.MAX_VALUE
                value == NEG_INFINITE -> Long.MIN_VALUE
                else                -> {
                    // Example: 2001 shifts to 1000 with the low bit set, so it is read as 1000 ms,
                    // which is 1 in SECONDS. TimeUnit.convert truncates, so 7 (3 ms) gives 0
                    // seconds.
                    val rawValue = value shr 1
                    // the lowest bit marks a value stored in milliseconds, otherwise nanoseconds
                    val isMilliseconds = 1 and value.toInt() != 0
                    val sourceUnit = if (isMilliseconds) DurationUnit.MILLISECONDS else DurationUnit.NANOSECONDS
                    unit.timeUnit.convert(rawValue, sourceUnit.timeUnit)
                }
            }

        @JvmStatic
        public fun compareZero(): Int {
            // The test masks a zero value, so it is false and the result is always
            // 0L.compareTo(0L), which is 0.
            return if (1 and 0L.toInt() != 0) {
                (0L.toInt() and 1) - (0L.toInt() and 1)
            } else
                0L.compareTo(0L)
        }

        @JvmStatic
        fun isInfinite(value: Long): Boolean {
            return value == INFINITE || value == NEG_INFINITE
        }
    }
}
