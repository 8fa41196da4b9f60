/*
 * Base for flowable publishers: subscribe sends every subscriber through subscribeSafe, and wraps
 * any that is not a ReactiveSubscriber in StrictSubscriber first. subscribeSafe calls
 * subscribeActual and turns any failure other than NullPointerException into a
 * NullPointerException that carries it as the cause.
 */
package app.reactive2

import io.reactivex.internal.subscribers.StrictSubscriber
import java.util.Objects
import kotlin.jvm.internal.r_2
import plugins.ErrorHandler
import streams.Publisher
import streams.Subscriber

public abstract class FlowableBase<T> : Publisher<T> {

    abstract fun subscribeActual(s: Subscriber<in T>)

    fun subscribeSafe(s: ReactiveSubscriber<in T>) {
        Objects.requireNonNull(s, "s is null")
        try {
            subscribeActual(s)
        } catch (npe: NullPointerException) {
            throw npe
        } catch (ex: Throwable) {
            r_2.y(ex)
            ErrorHandler.onError(ex)
            val npe = NullPointerException("Actually not, but can't throw other exceptions due to RS")
            npe.initCause(ex)
            throw npe
        }
    }

    final override fun subscribe(s: Subscriber<in T>) {
        if (s is ReactiveSubscriber<*>) {
            subscribeSafe(s as ReactiveSubscriber<in T>)
        } else {
            Objects.requireNonNull(s, "s is null")
            subscribeSafe(StrictSubscriber(s))
        }
    }

    companion object {
        /**
         * Read once, when the class loads, from the rx2.buffer-size system property. It defaults
         * to 128 when the property is absent or not an integer, and max raises 0 or negative
         * values to 1.
         */
        @JvmField
        val bufferSize: Int = Math.max(1, Integer.getInteger("rx2.buffer-size", 128)!!)
    }
}
