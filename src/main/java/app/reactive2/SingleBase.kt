/*
 * Base for single-value sources: subscribe rejects a null observer and calls subscribeActual.
 * NullPointerException is rethrown unchanged, and any other failure goes to r_2.y before being
 * wrapped as an NPE cause.
 */
package app.reactive2

import java.util.Objects
import kotlin.jvm.internal.r_2

public abstract class SingleBase<T> : ValueSource<T> {

    final override fun subscribe(observer: ValueObserver<in T>) {
        Objects.requireNonNull(observer, "observer is null")

        try {
            subscribeActual(observer)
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

    abstract fun subscribeActual(observer: ValueObserver<in T>)
}
