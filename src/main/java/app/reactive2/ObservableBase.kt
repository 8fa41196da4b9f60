/*
 * Base for observable sources: subscribe rejects a null subscriber and calls subscribeActual.
 * Failures other than NullPointerException go to r_2.y, with no ErrorHandler call here.
 */
package app.reactive2

import java.util.Objects
import kotlin.jvm.internal.r_2

public abstract class ObservableBase<T> : ObservableSource<T> {

    final override public fun subscribe(subscriber: Observer<in T>) {
        Objects.requireNonNull(subscriber, "subscriber is null")

        try {
            subscribeActual(subscriber)
        } catch (npe: NullPointerException) {
            throw npe
        } catch (ex: Throwable) {
            r_2.y(ex)

            // report the failure as a NullPointerException carrying the original cause
            val npe = NullPointerException("subscribeActual failed")
            npe.initCause(ex)
            throw npe
        }
    }

    abstract fun subscribeActual(subscriber: Observer<in T>)
}
