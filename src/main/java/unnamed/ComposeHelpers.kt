/*
 * Gathers stateless helpers that Compose and dependency-injection code call directly: an identity
 * VisualTransformation, a component factory that yields UiExecutor.INSTANCE, and static functions
 * for composer calls, density and size conversion, layout, path and scroll calls, string building,
 * map copying and definition registration. Every helper sits in the companion object with
 * @JvmStatic, so Java callers reach it as a static method. No helper keeps a field or reads
 * another's result, so they need no call order and can be used from any caller independently.
 */
package unnamed

import androidx.compose.animation.core.Transition
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.o_2
import androidx.compose.foundation.interaction.i_2
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.a1
import androidx.compose.runtime.u0_2
import androidx.compose.ui.graphics.c0_2
import androidx.compose.ui.graphics.h_2
import androidx.compose.ui.graphics.t
import androidx.compose.ui.layout.u_2
import androidx.compose.ui.layout.v_2
import androidx.compose.ui.layout.w_2
import androidx.compose.ui.layout.x_2
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import b0.c_2
import b0.f_2

import b7.e

import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.concurrent.UiExecutor

import java.util.Arrays
import java.util.Collections

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Intrinsics
import kotlin.math.roundToInt

import kotlinx.coroutines.a0_2

import org.koin.core.definition.BeanDefinition
import org.koin.core.instance.SingleInstanceFactory

import r0.b_2
import r0.j_2
import r0.k_2

/**
 * Shared helpers for layout, density, text and string building, also usable as an
 * identity visual transformation and as the factory of the UI executor.
 */
class ComposeHelpers : VisualTransformation, e {

    /**
     * Returns the input text unchanged with OffsetMapping.Identity, so cursor offsets map
     * one-to-one; for example offset 3 in the original is offset 3 in the shown text.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        return TransformedText(text, OffsetMapping.Identity)
    }

    /**
     * Returns UiExecutor.INSTANCE whatever container is passed, so every call yields the object
     * held in that same field.
     */
    override fun c(container: b7.c_2): Any {
        val executor = ExecutorsRegistrar.a
        return UiExecutor.INSTANCE
    }

    companion object {

        /**
         * The class holds no state, so Primary and Secondary are two distinct instances that
         * behave the same.
         */
        @JvmField
        val Primary = ComposeHelpers()

        @JvmField
        val Secondary = ComposeHelpers()

        /**
         * Passes the three keys to composer.f one by one, keeping the order first, second, third.
         */
        @JvmStatic
        fun writeTriple(composer: Composer, first: Int, second: Int, third: Int) {
            composer.f(first)
            composer.f(second)
            composer.f(third)
        }

        @JvmStatic
        fun runAction(target: o_2, start: Float, offset: Long, end: Float, mask: Int, marker: Any?) {
            target.a()
        }

        @JvmStatic
        fun dpToIntPx(density: b_2, dp: Float): Int {
            // An infinite result is clamped to Int.MAX_VALUE; otherwise roundToInt rounds half up,
            // so 2.5 becomes 3 and -2.5 becomes -2, and a NaN result throws
            // IllegalArgumentException.
            val px = density.O(dp)
            return if (px.isInfinite()) Int.MAX_VALUE else px.roundToInt()
        }

        @JvmStatic
        fun convertToPxSize(density: b_2, size: Long): Long {
            // A size equal to b0 f_2.d is not converted and maps to r0.f_2.d; otherwise both parts
            // of size go through density.X0 and are packed again. toDensityPoint does the same in
            // the other direction.
            return if (size != f_2.d) {
                com.revenuecat.purchases.subscriberattributes.caching.a_2.c(
                    density.X0(f_2.d(size)),
                    density.X0(f_2.b(size))
                )
            } else {
                r0.f_2.d
            }
        }

        @JvmStatic
        fun spToPx(density: b_2, sp: Long): Float {
            // Throws IllegalStateException unless the unit check on the packed value passes, so no
            // conversion is done for other units.
            if (!k_2.a(j_2.c(sp), 4294967296L)) {
                throw IllegalStateException("Only Sp can convert to Px")
            }
            val value = j_2.d(sp)
            // The result is density.density times density.A() times the unpacked value; for
            // example 1.5, 1.0 and 16 give 24.
            val scaled = density.A() * value
            return density.density * scaled
        }

        @JvmStatic
        fun toDensityPoint(density: b_2, size: Long): Long {
            // A size equal to r0.f_2.d returns b0 f_2.d unchanged; other sizes have both parts
            // converted through density.O.
            return if (size != r0.f_2.d) {
                a0_2.j(density.O(r0.f_2.b(size)), density.O(r0.f_2.a(size)))
            } else {
                f_2.d
            }
        }

        /**
         * Casts path to h_2, so any other c0_2 implementation throws ClassCastException.
         */
        @JvmStatic
        fun addPath(path: c0_2, other: c0_2, offset: Long, mask: Int, marker: Any?) {
            (path as h_2).p(other, c_2.c)
        }

        @JvmStatic
        fun mutateWithDefaultPriority(
            state: androidx.compose.foundation.gestures.e,
            priority: MutatePriority,
            block: (Any?, Any?) -> Any?,
            continuation: Continuation<Any?>,
            mask: Int,
            marker: Any?
        ): Any? {
            // Always passes MutatePriority.Default, whatever priority argument is given.
            return state.a(MutatePriority.Default, block, continuation)
        }

        @JvmStatic
        fun layoutWithDefaults(
            scope: x_2,
            width: Int,
            height: Int,
            alignmentLines: Map<*, *>?,
            placementBlock: (Any?) -> Any?,
            mask: Int,
            marker: Any?
        ): v_2 {
            // Passes an empty map as the alignment lines in place of the given map.
            return scope.S0(width, height, emptyMap<Any?, Any?>(), placementBlock)
        }

        @JvmStatic
        fun rememberInteractionSource(composer: Composer): i_2 {
            // Makes a new instance on each call and passes it to composer.B before returning it.
            val interactionSource = i_2()
            composer.B(interactionSource)
            return interactionSource
        }

        @JvmStatic
        fun boxLayout(
            composer: Composer,
            startKey: Int,
            alignment: androidx.compose.ui.b_2,
            propagateMinConstraints: Boolean,
            boxComposer: Composer,
            endKey: Int
        ): u_2 {
            // startKey goes to composer.f before the measure policy is built with boxComposer and
            // endKey after it, so the two keys bracket that call.
            composer.f(startKey)
            val measurePolicy = BoxKt.d(alignment, propagateMinConstraints, boxComposer)
            composer.f(endKey)
            return measurePolicy
        }

        @JvmStatic
        fun concatStringIntString(prefix: String, value: Int, suffix: String): String {
            // The Int is written in decimal, so "a", 5, "b" gives "a5b".
            return prefix + value + suffix
        }

        @JvmStatic
        fun concatThreeStrings(first: String, second: String, third: String): String {
            return first + second + third
        }

        @JvmStatic
        fun appendFloatAndChar(builder: StringBuilder, value: Float, suffix: Char): String {
            // Appends to the given builder and returns its whole contents, not just the new part;
            // for example a builder holding "w=" with 1.5f and 'x' gives "w=1.5x".
            builder.append(value)
            builder.append(suffix)
            return builder.toString()
        }

        @JvmStatic
        fun appendIntAndChar(builder: StringBuilder, value: Int, suffix: Char): String {
            builder.append(value)
            builder.append(suffix)
            return builder.toString()
        }

        @JvmStatic
        fun appendIntAndString(builder: StringBuilder, value: Int, suffix: String): String {
            builder.append(value)
            builder.append(suffix)
            return builder.toString()
        }

        @JvmStatic
        fun formatArgs(args: Array<Any?>, count: Int, format: String, expression: String): String {
            // Arrays.copyOf keeps the first count arguments and pads with nulls when count exceeds
            // args.size; a negative count throws NegativeArraySizeException. Formatting uses the
            // default locale.
            val result = String.format(format, *Arrays.copyOf(args, count))
            Intrinsics.checkNotNullExpressionValue(result, expression)
            return result
        }

        @JvmStatic
        fun newBuilderFromChar(first: Char): StringBuilder {
            return StringBuilder().append(first)
        }

        @JvmStatic
        fun newBuilderFromStringIntString(prefix: String, value: Int, suffix: String): StringBuilder {
            return StringBuilder().append(prefix).append(value).append(suffix)
        }

        @JvmStatic
        fun newBuilderFromThreeStrings(first: String, second: String, third: String): StringBuilder {
            return StringBuilder().append(first).append(second).append(third)
        }

        @JvmStatic
        fun <K, V> copyAsUnmodifiableMap(map: HashMap<K, V>): Map<K, V> {
            // Copies the map first, so later changes to the given map do not show; writes to the
            // result throw UnsupportedOperationException.
            return Collections.unmodifiableMap(HashMap(map))
        }

        @JvmStatic
        fun <T> registerDefinition(definition: BeanDefinition<T>, module: nb.a_2): SingleInstanceFactory<T> {
            // The factory built here is both handed to module.a and returned, so the caller keeps
            // a reference to the same registered object.
            val instanceFactory = SingleInstanceFactory(definition)
            module.a(instanceFactory)
            return instanceFactory
        }

        // Null checks of three parameters, each reported under the given parameter name
        @JvmStatic
        fun requireNonNullArguments(
            applier: androidx.compose.runtime.c_2?,
            applierName: String,
            first: a1?,
            firstName: String,
            second: u0_2?,
            secondName: String
        ) {
            // The checks run in this order, so when several are null the NullPointerException
            // names applierName first.
            Intrinsics.checkNotNullParameter(applier, applierName)
            Intrinsics.checkNotNullParameter(first, firstName)
            Intrinsics.checkNotNullParameter(second, secondName)
        }

        @JvmStatic
        fun isTransitionTo(segment: Transition.Segment<*>, initialState: Any?, targetState: Any?): Boolean {
            // Both states are compared with equals, so two nulls count as a match.
            return initialState == segment.initialState && targetState == segment.targetState
        }

        @JvmStatic
        fun layoutWithPlacement(
            scope: x_2,
            width: Int,
            height: Int,
            alignmentLines: Map<*, *>,
            placementBlock: (Any?) -> Any?
        ): v_2 {
            return w_2(width, height, alignmentLines, scope, placementBlock)
        }

        @JvmStatic
        fun calcScaledSize(color: Long, offset: Int, factor: Int): Int {
            // Int arithmetic wraps on overflow; for example if t.i returns 10, offset 2 and factor
            // 3 give 36.
            return (t.i(color) + offset) * factor
        }
    }
}
